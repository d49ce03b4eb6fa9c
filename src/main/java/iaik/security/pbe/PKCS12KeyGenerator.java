/*
 * Derives PKCS#12 key or IV bytes with SHA-1. Init must be given a PBEKeyAndParameterSpec, and the
 * forms without one throw. The two nested subclasses fix the diversifier ID. engineGenerateKey
 * passes the spec's password, salt, count and length to derive and wraps the bytes in a SecretKey.
 */
package iaik.security.pbe;

import iaik.security.cipher.SecretKey;
import iaik.security.spec.PBEKeyAndParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;

/**
 * The PKCS#12 key derivation (RFC 7292, appendix B.2) with SHA-1, from a PBEKeyAndParameterSpec
 * whose password is already BMP-encoded. "PKCS#12" derives key material (ID 1), "PKCS#12-IV" an
 * IV (ID 2).
 */
public class PKCS12KeyGenerator extends KeyGeneratorSpi {

    /**
     * V is SHA-1's input block length in bytes, the unit to which the salt, the password and the
     * diversifier are stretched.
     */
    private static final int V = 64;

    private final byte id;
    private PBEKeyAndParameterSpec spec;

    protected PKCS12KeyGenerator(int id) {
        this.id = (byte) id;
    }

    public static class Key extends PKCS12KeyGenerator {
        public Key() {
            super(1);
        }
    }

    public static class IV extends PKCS12KeyGenerator {
        public IV() {
            super(2);
        }
    }

    @Override
    protected void engineInit(SecureRandom random) {
        throw new IllegalStateException("A PBEKeyAndParameterSpec is needed");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (!(params instanceof PBEKeyAndParameterSpec)) {
            throw new InvalidAlgorithmParameterException("A PBEKeyAndParameterSpec is needed");
        }
        spec = (PBEKeyAndParameterSpec) params;
    }

    @Override
    protected void engineInit(int keysize, SecureRandom random) {
        throw new IllegalStateException("A PBEKeyAndParameterSpec is needed");
    }

    @Override
    protected javax.crypto.SecretKey engineGenerateKey() {
        // Generating before a successful spec init fails here.
        if (spec == null) {
            throw new IllegalStateException("Not initialised");
        }
        try {
            return new SecretKey(derive(spec.getPassword(), spec.getSalt(), spec.getIterationCount(),
                    spec.getDerivedKeyLength(), id), "PKCS#12");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Repeats data cyclically up to the next multiple of V: a 20-byte salt gives 64 bytes and a
     * 70-byte password gives 128. Empty input gives an empty array.
     */
    private static byte[] fill(byte[] data) {
        byte[] out = new byte[data.length == 0 ? 0 : V * ((data.length + V - 1) / V)];
        for (int i = 0; i < out.length; i++) {
            out[i] = data[i % data.length];
        }
        return out;
    }

    static byte[] derive(byte[] password, byte[] salt, int iterations, int n, byte id) throws NoSuchAlgorithmException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte[] d = new byte[V];
        java.util.Arrays.fill(d, id);
        byte[] s = fill(salt);
        byte[] p = fill(password);
        byte[] i = new byte[s.length + p.length];
        System.arraycopy(s, 0, i, 0, s.length);
        System.arraycopy(p, 0, i, s.length, p.length);
        byte[] out = new byte[n];
        // Each pass yields one 20-byte SHA-1 block, so n = 24 takes two passes that copy 20 and
        // then 4 bytes.
        for (int done = 0; done < n; ) {
            sha1.update(d);
            byte[] a = sha1.digest(i);
            // The further iterations - 1 rounds rehash the previous result alone, so a count of 1
            // or less leaves a single hash.
            for (int r = 1; r < iterations; r++) {
                a = sha1.digest(a);
            }
            int take = Math.min(a.length, n - done);
            System.arraycopy(a, 0, out, done, take);
            done += take;
            if (done >= n) {
                break;
            }
            // B is A repeated to V bytes, as 20 + 20 + 20 + 4.
            byte[] b = new byte[V];
            for (int k = 0; k < V; k++) {
                b[k] = a[k % a.length];
            }
            for (int j = 0; j < i.length; j += V) {
                int carry = 1;
                for (int k = V - 1; k >= 0; k--) {
                    int sum = (i[j + k] & 0xff) + (b[k] & 0xff) + carry;
                    i[j + k] = (byte) sum;
                    carry = sum >>> 8;
                }
            }
        }
        return out;
    }
}
