package iaik.security.md;

import org.bouncycastle.crypto.digests.MD2Digest;

/**
 * The MD2 message digest (BouncyCastle's engine).
 */
public class Md2 extends BcDigest {

    public Md2() {
        super("MD2", new MD2Digest());
    }
}
