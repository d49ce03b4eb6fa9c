/*
 * Generates bytes from a subclass engine and seeds it lazily. nextBytes asks SeedGenerator's
 * default for a seed on first use if none was given, and setSeed passes seeds to seedEngine and
 * marks the engine seeded. Subclasses supply generation, seeding and the cleanup run on
 * finalization.
 */
package iaik.security.random;

abstract class SeedableRandom  {

    private boolean seeded = false;
    private boolean initialized = false;

    protected SeedableRandom() {
        initialized = true;
    }

    /**
     * Passing true makes nextBytes skip the automatic seed, so the subclass must have seeded its
     * engine itself; this() runs first so initialized is already true.
     */
    SeedableRandom(boolean seeded) {
        this();
        this.seeded = seeded;
    }

    abstract void cleanup();

    protected abstract void generateBytes(final byte[] bytes);

    protected abstract void seedEngine(final byte[] seed);

    @Override
    protected void finalize() throws Throwable {
        cleanup();
        super.finalize();
    }

    public final synchronized void nextBytes(final byte[] bytes) {
        if (!seeded) {
            setSeed();
        }
        generateBytes(bytes);
    }

    public final void setSeed() {
        byte[] seed = SeedGenerator.getDefault().getSeed();
        setSeed(seed);
    }

    public final synchronized void setSeed(final byte[] seed) {
        // Seeds arriving before the constructor has set initialized are dropped and leave seeded
        // false.
        if (!initialized) {
            return;
        }
        seedEngine(seed);
        seeded = true;
    }
}
