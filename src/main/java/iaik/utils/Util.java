package iaik.utils;

/**
 * Small helpers of the library.
 */
public class Util {

    /** Hex text of len bytes from offset; "" for null or a non-positive length. */
    public static String toString(byte[] data, int offset, int len) {
        if (data == null || len <= 0 || offset < 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(2 * len);
        for (int i = offset; i < offset + len && i < data.length; i++) {
            sb.append(String.format("%02x", data[i] & 0xff));
        }
        return sb.toString();
    }

    /** The JVM's data model in bits (32 or 64), as sun.arch.data.model tells it; 32 where it is not told. */
    public static int getJVMDataMode() {
        return Integer.getInteger("sun.arch.data.model", 32);
    }
}
