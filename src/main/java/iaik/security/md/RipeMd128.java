package iaik.security.md;

import org.bouncycastle.crypto.digests.RIPEMD128Digest;

/**
 * The RIPEMD128 message digest (BouncyCastle's engine).
 */
public class RipeMd128 extends BcDigest {

    public RipeMd128() {
        super("RIPEMD128", new RIPEMD128Digest());
    }
}
