package iaik.security.random;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * A SeedableRandom over a hash (SHA-256 unless given another): seeding hashes the seed into the
 * state; each output block is the hash of the state and a counter, and the state moves on after
 * every request.
 */
class HashRandomEngine extends SeedableRandom {

    private final MessageDigest hash;
    private final int blockLength;
    private byte[] state;
    private long counter;

    HashRandomEngine() {
        this(sha256());
    }

    HashRandomEngine(MessageDigest digest) {
        hash = digest;
        blockLength = digest.getDigestLength();
        state = new byte[blockLength];
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    void cleanup() {
        Arrays.fill(state, (byte) 0);
    }

    @Override
    protected void seedEngine(byte[] seed) {
        hash.update(state);
        state = hash.digest(seed);
    }

    @Override
    protected void generateBytes(byte[] bytes) {
        for (int pos = 0; pos < bytes.length; pos += blockLength) {
            hash.update(state);
            byte[] block = hash.digest(longBytes(counter++));
            System.arraycopy(block, 0, bytes, pos, Math.min(blockLength, bytes.length - pos));
        }
        hash.update(state);
        state = hash.digest(new byte[]{1});
    }

    private static byte[] longBytes(long v) {
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) v;
            v >>>= 8;
        }
        return b;
    }
}
