package iaik.security.random;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * A SeedableRandom over SHA-256: seeding hashes the seed into the state; each output block is the
 * hash of the state and a counter, and the state moves on after every request.
 */
class HashRandomEngine extends SeedableRandom {

    private final MessageDigest sha256;
    private byte[] state = new byte[32];
    private long counter;

    HashRandomEngine() {
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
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
        sha256.update(state);
        state = sha256.digest(seed);
    }

    @Override
    protected void generateBytes(byte[] bytes) {
        for (int pos = 0; pos < bytes.length; pos += 32) {
            sha256.update(state);
            byte[] block = sha256.digest(longBytes(counter++));
            System.arraycopy(block, 0, bytes, pos, Math.min(32, bytes.length - pos));
        }
        sha256.update(state);
        state = sha256.digest(new byte[]{1});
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
