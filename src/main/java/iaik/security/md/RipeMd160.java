package iaik.security.md;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;

/**
 * The RIPEMD160 message digest (BouncyCastle's engine).
 */
public class RipeMd160 extends BcDigest {

    public RipeMd160() {
        super("RIPEMD160", new RIPEMD160Digest());
    }
}
