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
}
