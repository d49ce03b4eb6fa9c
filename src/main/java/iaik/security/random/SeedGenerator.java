package iaik.security.random;

import java.security.SecureRandom;

/**
 * Gives seeds for the library's seedable random engines, from the system's entropy source.
 */
public class SeedGenerator {

    private static final SeedGenerator DEFAULT = new SeedGenerator();
    private final SecureRandom source = new SecureRandom();

    public static SeedGenerator getDefault() {
        return DEFAULT;
    }

    /** 32 fresh seed bytes. */
    public byte[] getSeed() {
        return source.generateSeed(32);
    }
}
