/*
 * Signs and verifies with RSASSA-PSS. engineUpdate feeds message bytes into the subclass's digest.
 * engineSign turns that digest's hash into an EMSA-PSS encoding and runs it through the RSA
 * cipher, while engineVerify runs the signature back through the cipher and checks the encoding.
 * The subclass must set digest, mgf and digestLength before any init, because init resets the
 * digest. An init method must come before update, sign or verify, since it makes the cipher and
 * records the modulus size.
 */
package iaik.security.rsa;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.MGF1;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAKey;
import java.util.Arrays;

/**
 * RSASSA-PSS (RFC 8017, 8.1) with MGF1 over the subclass's digest and a salt as long as the
 * digest; the raw RSA operations are the library's RSA cipher.
 */
public abstract class RSAWithMGF1Signature extends SignatureSpi {

    protected AlgorithmID hashAlgorithm;
    protected AlgorithmID mgf1Algorithm;
    protected MessageDigest digest;
    protected MGF1 mgf;
    /**
     * Length of one digest output in bytes; it also serves as the salt length and the length of H
     * in the encoding.
     */
    protected int digestLength;

    private final String algorithmName;
    private RSA rsa;
    private int modulusBits;
    /**
     * Set only by engineInitSign with a SecureRandom and kept for later inits; when null,
     * engineSign draws the salt from a new SecureRandom.
     */
    private SecureRandom random;

    protected RSAWithMGF1Signature(String algorithmName) {
        this.algorithmName = algorithmName;
    }

    private void init(int mode, java.security.Key key) throws InvalidKeyException {
        if (!(key instanceof RSAKey)) {
            throw new InvalidKeyException(algorithmName + " takes an RSA key");
        }
        // A new cipher is made on every init, so one signature object can move between keys and
        // between signing and verifying.
        rsa = RSA.createCipher();
        rsa.applyMode("ECB");
        try {
            rsa.applyPadding("NoPadding");
        } catch (Exception e) {
            throw new InvalidKeyException(e.toString());
        }
        rsa.initCipher(mode, key, random);
        modulusBits = ((RSAKey) key).getModulus().bitLength();
        // Drops any bytes fed before this init, so the hash covers only what is updated
        // afterwards.
        digest.reset();
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        init(RSA.ENCRYPT_MODE, privateKey);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
        this.random = random;
        init(RSA.ENCRYPT_MODE, privateKey);
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        init(RSA.DECRYPT_MODE, publicKey);
    }

    @Override
    protected void engineUpdate(byte b) {
        digest.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) {
        digest.update(b, off, len);
    }

    /**
     * Computes H as the hash of eight zero bytes, mHash and the salt, in that order. It resets the
     * shared digest, so callers take mHash out of the digest before calling it.
     */
    private byte[] hashWithSalt(byte[] mHash, byte[] salt) {
        digest.reset();
        digest.update(new byte[8]);
        digest.update(mHash);
        digest.update(salt);
        return digest.digest();
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        byte[] mHash = digest.digest();
        // emBits is one less than the modulus size so the encoded value stays below the modulus.
        // For a 2048-bit key, emBits = 2047 and emLen = (2047 + 7) / 8 = 256.
        int emBits = modulusBits - 1;
        int emLen = (emBits + 7) / 8;
        // The encoding needs room for H, the salt, the 0x01 byte and the final 0xBC byte. With a
        // 32-byte digest, emLen must be at least 66.
        if (emLen < 2 * digestLength + 2) {
            throw new SignatureException("The key is too short for " + algorithmName);
        }
        byte[] salt = new byte[digestLength];
        (random != null ? random : new SecureRandom()).nextBytes(salt);
        byte[] h = hashWithSalt(mHash, salt);
        // DB is zero padding, then 0x01, then the salt, in emLen - digestLength - 1 bytes. For
        // emLen 256 and a 32-byte digest, DB has 223 bytes, with 0x01 at index 190 and the salt at
        // 191..222.
        byte[] db = new byte[emLen - digestLength - 1];
        db[db.length - digestLength - 1] = 1;
        System.arraycopy(salt, 0, db, db.length - digestLength, digestLength);
        byte[] mask = mgf.mask(h, db.length);
        for (int i = 0; i < db.length; i++) {
            db[i] ^= mask[i];
        }
        // Clears the top 8*emLen - emBits bits so the encoding fits in emBits. For a 2048-bit key,
        // 8*256 - 2047 = 1 bit is cleared, giving the mask 0x7F.
        db[0] &= (byte) (0xFF >>> (8 * emLen - emBits));
        byte[] em = new byte[emLen];
        System.arraycopy(db, 0, em, 0, db.length);
        System.arraycopy(h, 0, em, db.length, digestLength);
        em[emLen - 1] = (byte) 0xBC;
        try {
            // Any cipher failure is reported as a SignatureException with the cause's text.
            return rsa.cipherFinal(em, 0, em.length);
        } catch (Exception e) {
            throw new SignatureException(e.toString());
        }
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        byte[] mHash = digest.digest();
        int emBits = modulusBits - 1;
        int emLen = (emBits + 7) / 8;
        byte[] raw;
        try {
            // A signature the cipher rejects simply does not verify, so false is returned rather
            // than an exception.
            raw = rsa.cipherFinal(sigBytes, 0, sigBytes.length);
        } catch (Exception e) {
            return false;
        }
        // Brings the recovered value to exactly emLen bytes. BigInteger drops leading zeros and
        // may add a sign byte, so surplus leading bytes are cut and a short result is zero-padded
        // on the left.
        byte[] em = new BigInteger(1, raw).toByteArray();
        em = em.length > emLen ? Arrays.copyOfRange(em, em.length - emLen, em.length) : em;
        if (em.length < emLen) {
            byte[] padded = new byte[emLen];
            System.arraycopy(em, 0, padded, emLen - em.length, em.length);
            em = padded;
        }
        // The length check also keeps the DB and H slices below within the array.
        if (em[emLen - 1] != (byte) 0xBC || emLen < 2 * digestLength + 2) {
            return false;
        }
        byte[] db = Arrays.copyOf(em, emLen - digestLength - 1);
        byte[] h = Arrays.copyOfRange(em, db.length, db.length + digestLength);
        // Refuses an encoding whose bits above emBits are set before unmasking, since the signer
        // always clears them.
        if ((db[0] & 0xFF & ~(0xFF >>> (8 * emLen - emBits))) != 0) {
            return false;
        }
        byte[] mask = mgf.mask(h, db.length);
        for (int i = 0; i < db.length; i++) {
            db[i] ^= mask[i];
        }
        // Clears the same top bits after unmasking, matching what the signer did before masking.
        db[0] &= (byte) (0xFF >>> (8 * emLen - emBits));
        // Index of the 0x01 separator; every byte before it must be zero.
        int one = db.length - digestLength - 1;
        for (int i = 0; i < one; i++) {
            if (db[i] != 0) {
                return false;
            }
        }
        if (db[one] != 1) {
            return false;
        }
        byte[] salt = Arrays.copyOfRange(db, db.length - digestLength, db.length);
        // Verification succeeds only when the stored H equals the hash rebuilt from this message's
        // hash and the salt recovered from DB.
        return MessageDigest.isEqual(h, hashWithSalt(mHash, salt));
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        // Every parameter set through this deprecated path is refused.
        throw new InvalidParameterException("No parameters");
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        return null;
    }
}
