/*
 * Wraps one of the library's seedable engines in a standard SecureRandom. A private
 * SecureRandomSpi passes seeding and byte output straight to the engine. It builds generateSeed
 * results from SeedGenerator's blocks, and getDefault lazily makes one shared instance over a
 * HashRandomEngine.
 */
package iaik.security.random;

import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * A SecureRandom over one of the library's seedable engines, seeded from SeedGenerator on first
 * use.
 */
public class SecRandom extends SecureRandom {

    /**
     * Created by the first getDefault call; that method is synchronized so two threads cannot each
     * create one.
     */
    private static SecRandom defaultRandom;

    private static class Spi extends SecureRandomSpi {
        private final SeedableRandom engine;

        Spi(SeedableRandom engine) {
            this.engine = engine;
        }

        @Override
        protected void engineSetSeed(byte[] seed) {
            engine.setSeed(seed);
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            engine.nextBytes(bytes);
        }

        /**
         * Fills the request block by block from SeedGenerator. For 40 bytes with 32-byte blocks,
         * the first pass copies 32 bytes to offset 0 and the second copies min(32, 8) = 8 bytes to
         * offset 32. A new block is fetched after each copy, so no block's bytes are used twice. A
         * request for 0 bytes skips the loop and returns an empty array.
         */
        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            byte[] seed = new byte[numBytes];
            byte[] fresh = SeedGenerator.getDefault().getSeed();
            for (int i = 0; i < numBytes; i += fresh.length) {
                System.arraycopy(fresh, 0, seed, i, Math.min(fresh.length, numBytes - i));
                fresh = SeedGenerator.getDefault().getSeed();
            }
            return seed;
        }
    }

    SecRandom(SeedableRandom engine) {
        super(new Spi(engine), null);
    }

    /** The shared instance. */
    public static synchronized SecRandom getDefault() {
        if (defaultRandom == null) {
            defaultRandom = new SecRandom(new HashRandomEngine());
        }
        return defaultRandom;
    }
}
