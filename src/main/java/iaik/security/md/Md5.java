package iaik.security.md;

import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * The MD5 message digest (BouncyCastle's engine).
 */
public class Md5 extends BcDigest {

    public Md5() {
        super("MD5", new MD5Digest());
    }
}
