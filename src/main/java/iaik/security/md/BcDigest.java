/*
 * Adapts a BouncyCastle Digest to java.security.MessageDigest: every engine method forwards to the
 * wrapped engine, which holds all running state, so subclasses only supply the algorithm name and
 * a fresh engine.
 */
package iaik.security.md;

import java.security.MessageDigest;

import org.bouncycastle.crypto.Digest;

/**
 * A MessageDigest over one of BouncyCastle's digest engines.
 */
abstract class BcDigest extends MessageDigest {

    private final Digest engine;

    BcDigest(String algorithm, Digest engine) {
        super(algorithm);
        this.engine = engine;
    }

    @Override
    protected int engineGetDigestLength() {
        return engine.getDigestSize();
    }

    @Override
    protected void engineUpdate(byte input) {
        engine.update(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        engine.update(input, offset, len);
    }

    @Override
    protected byte[] engineDigest() {
        // The output array is sized from the engine's digest size, and doFinal also resets the
        // engine under BouncyCastle's Digest contract, so the next update starts a new message.
        byte[] out = new byte[engine.getDigestSize()];
        engine.doFinal(out, 0);
        return out;
    }

    @Override
    protected void engineReset() {
        engine.reset();
    }
}
