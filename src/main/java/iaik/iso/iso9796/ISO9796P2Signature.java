package iaik.iso.iso9796;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Arrays;

/**
 * A signature with message recovery after ISO/IEC 9796-2, scheme 1, with an explicit trailer
 * (hash identifier, 0xCC). The representative, as long as the modulus in bytes, is
 * header || (0xBB* || 0xBA) || M1 || H(M) || id || 0xCC, where M1 is as much of the message as fits
 * and the padding is there only when M1 leaves more than the header's byte free: header 0x4B (0x4A
 * without padding) when M1 is the whole message, 0x6B (0x6A) when only a part is recovered.
 * Subclasses give the raw private and public operations. A verifier fed no message checks the
 * recovered one, which getParameter("recoveredMessage") returns.
 */
public abstract class ISO9796P2Signature extends SignatureSpi {

    protected MessageDigest messageDigest;
    protected SecureRandom random;

    private final String algorithmName;
    private final int digestLength;
    private final byte hashId;
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    private BigInteger modulus;
    private byte[] recovered;

    /** SHA-1 (hash identifier 0x33). */
    protected ISO9796P2Signature(String algorithmName) {
        this(algorithmName, 20, (byte) 0x33);
        try {
            messageDigest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    protected ISO9796P2Signature(String algorithmName, int digestLength, byte hashId) {
        this.algorithmName = algorithmName;
        this.digestLength = digestLength;
        this.hashId = hashId;
    }

    protected abstract byte[] rawSign(byte[] data) throws SignatureException;

    protected abstract byte[] rawRecover(byte[] data) throws SignatureException;

    /** Whether the named digest is the one this signature hashes with. */
    protected boolean matchesDigestName(String algName) {
        return messageDigest.getAlgorithm().equalsIgnoreCase(algName);
    }

    protected SecureRandom getRandom() {
        return random;
    }

    protected void setRandom(SecureRandom random) {
        this.random = random;
    }

    protected void setModulus(BigInteger modulus) {
        this.modulus = modulus;
        message.reset();
        recovered = null;
    }

    private int representativeLength() {
        return (modulus.bitLength() + 7) / 8;
    }

    @Override
    protected void engineUpdate(byte b) {
        message.write(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) {
        message.write(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        byte[] m = message.toByteArray();
        message.reset();
        int length = representativeLength();
        int capacity = (modulus.bitLength() - 20) / 8 - digestLength;
        if (capacity < 1) {
            throw new SignatureException("The key is too short for " + algorithmName);
        }
        byte[] m1 = Arrays.copyOf(m, Math.min(m.length, capacity));
        byte[] em = new byte[length];
        int hashStart = length - 2 - digestLength;
        int start = hashStart - m1.length;
        boolean padded = start > 1;
        em[0] = (byte) ((m1.length == m.length ? 0x40 : 0x60) | (padded ? 0x0B : 0x0A));
        if (padded) {
            Arrays.fill(em, 1, start - 1, (byte) 0xBB);
            em[start - 1] = (byte) 0xBA;
        }
        System.arraycopy(m1, 0, em, start, m1.length);
        System.arraycopy(messageDigest.digest(m), 0, em, hashStart, digestLength);
        em[length - 2] = hashId;
        em[length - 1] = (byte) 0xCC;
        return rawSign(em);
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        byte[] fed = message.toByteArray();
        message.reset();
        recovered = null;
        byte[] raw = rawRecover(sigBytes);
        int length = representativeLength();
        for (int i = 0; i < raw.length - length; i++) {
            if (raw[i] != 0) {
                return false;
            }
        }
        byte[] em = Arrays.copyOfRange(raw, raw.length - length, raw.length);
        int header = em[0] & 0xFF;
        if ((header & 0xC0) != 0x40 || (header & 0x0E) != 0x0A || em[length - 2] != hashId
                || em[length - 1] != (byte) 0xCC) {
            return false;
        }
        int hashStart = length - 2 - digestLength;
        int pos = 1;
        if ((header & 0x0F) == 0x0B) {
            while (pos < hashStart && em[pos] == (byte) 0xBB) {
                pos++;
            }
            if (pos >= hashStart || em[pos] != (byte) 0xBA) {
                return false;
            }
            pos++;
        }
        byte[] m1 = Arrays.copyOfRange(em, pos, hashStart);
        boolean full = (header & 0x20) == 0;
        byte[] m = fed.length == 0 && full ? m1 : fed;
        if (m.length < m1.length || !Arrays.equals(m1, Arrays.copyOf(m, m1.length)) || (full && m.length != m1.length)) {
            return false;
        }
        byte[] h = Arrays.copyOfRange(em, hashStart, hashStart + digestLength);
        if (!MessageDigest.isEqual(h, messageDigest.digest(m))) {
            return false;
        }
        recovered = m1;
        return true;
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new InvalidParameterException("No parameters");
    }

    /** "recoveredMessage": what the last successful verification recovered from the signature. */
    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        return "recoveredMessage".equals(param) && recovered != null ? recovered.clone() : null;
    }
}
