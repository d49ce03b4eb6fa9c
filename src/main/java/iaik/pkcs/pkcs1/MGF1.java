package iaik.pkcs.pkcs1;

import iaik.asn1.structures.AlgorithmID;

import java.security.MessageDigest;

/**
 * The mask generation function MGF1 of PKCS#1 (RFC 8017, B.2.1) over a message digest.
 */
public class MGF1 {

    private final MessageDigest digest;

    /** hashAlgorithm identifies the digest; the mask is computed with digest itself. */
    public MGF1(AlgorithmID hashAlgorithm, MessageDigest digest) {
        this.digest = digest;
    }

    /** A mask of length bytes from the seed. */
    public byte[] mask(byte[] seed, int length) {
        byte[] out = new byte[length];
        int done = 0;
        for (int counter = 0; done < length; counter++) {
            digest.reset();
            digest.update(seed);
            digest.update(new byte[]{(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter});
            byte[] block = digest.digest();
            int take = Math.min(block.length, length - done);
            System.arraycopy(block, 0, out, done, take);
            done += take;
        }
        return out;
    }
}
