package iaik.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Conversions between bytes and words for the digest engines, and clearing of buffers.
 * "squash" packs bytes into words and "spread" unpacks words into bytes; words are big-endian
 * unless the name ends in LE.
 */
public final class CryptoUtils {

    private CryptoUtils() {
    }

    /** Packs count big-endian ints from in at inOff into out at outOff. */
    public static void squashBytesToInts(byte[] in, int inOff, int[] out, int outOff, int count) {
        ByteBuffer.wrap(in, inOff, count << 2).asIntBuffer().get(out, outOff, count);
    }

    /** Writes count ints from in at inOff into out at outOff, big-endian. */
    public static void spreadIntsToBytes(int[] in, int inOff, byte[] out, int outOff, int count) {
        ByteBuffer.wrap(out, outOff, count << 2).asIntBuffer().put(in, inOff, count);
    }

    /** Packs count big-endian longs from in at inOff into out at outOff. */
    public static void squashBytesToLongs(byte[] in, int inOff, long[] out, int outOff, int count) {
        ByteBuffer.wrap(in, inOff, count << 3).asLongBuffer().get(out, outOff, count);
    }

    /** Writes count longs from in at inOff into out at outOff, big-endian. */
    public static void spreadLongsToBytes(long[] in, int inOff, byte[] out, int outOff, int count) {
        ByteBuffer.wrap(out, outOff, count << 3).asLongBuffer().put(in, inOff, count);
    }

    /** Packs count little-endian longs from in at inOff into out at outOff. */
    public static void squashBytesToLongsLE(byte[] in, int inOff, long[] out, int outOff, int count) {
        ByteBuffer.wrap(in, inOff, count << 3).order(ByteOrder.LITTLE_ENDIAN).asLongBuffer()
                .get(out, outOff, count);
    }

    /** Writes count longs from in at inOff into out at outOff, little-endian. */
    public static void spreadLongsToBytesLE(long[] in, int inOff, byte[] out, int outOff, int count) {
        ByteBuffer.wrap(out, outOff, count << 3).order(ByteOrder.LITTLE_ENDIAN).asLongBuffer()
                .put(in, inOff, count);
    }

    /** Sets every byte of block to zero. */
    public static void zeroBlock(byte[] block) {
        Arrays.fill(block, (byte) 0);
    }

    /** Sets every int of block to zero. */
    public static void zeroBlock(int[] block) {
        Arrays.fill(block, 0);
    }

    /** Sets every long of block to zero. */
    public static void zeroBlock(long[] block) {
        Arrays.fill(block, 0L);
    }
}
