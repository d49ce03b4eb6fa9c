package iaik.security.random;

import iaik.security.md.RipeMd128;

/**
 * A SecureRandom whose engine hashes with RIPEMD-128.
 */
public class RipeMd128Random extends SecRandom {

    public RipeMd128Random() {
        super(new HashRandomEngine(new RipeMd128()));
    }
}
