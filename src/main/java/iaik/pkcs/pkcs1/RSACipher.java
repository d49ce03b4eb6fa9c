/*
 * Raw RSA as a CipherSpi: init stores the key, every update appends to a byte buffer without
 * giving output, and doFinal reads the whole buffer as one unsigned number, checks it against the
 * modulus, raises it to the key's exponent and left-pads the result. The opmode is ignored;
 * whether the public or private exponent is used depends only on the key's type.
 */
package iaik.pkcs.pkcs1;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;

/**
 * Raw RSA ("RSA/ECB/NoPadding"): the input, as a number below the modulus, raised to the key's
 * exponent; the output has the modulus's length. A private key with CRT values is used through the
 * CRT, blinded with the SecureRandom.
 */
public class RSACipher extends CipherSpi {

    private RSAKey key;
    private SecureRandom random;
    /**
     * Input gathered since the last init or doFinal; both reset it to empty.
     */
    private byte[] buffer = new byte[0];

    public SecureRandom getSecureRandom() {
        return random;
    }

    public void setSecureRandom(SecureRandom random) {
        this.random = random;
    }

    @Override
    protected void engineSetMode(String mode) {
        if (!mode.equalsIgnoreCase("ECB")) {
            throw new IllegalArgumentException("RSA works in ECB mode only");
        }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!padding.equalsIgnoreCase("NoPadding")) {
            throw new NoSuchPaddingException("Raw RSA takes no padding");
        }
    }

    @Override
    protected int engineGetBlockSize() {
        return 0;
    }

    private int modulusLength() {
        return (key.getModulus().bitLength() + 7) / 8;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return modulusLength();
    }

    @Override
    protected byte[] engineGetIV() {
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        if (!(key instanceof RSAPublicKey) && !(key instanceof RSAPrivateKey)) {
            throw new InvalidKeyException("An RSA key is needed");
        }
        this.key = (RSAKey) key;
        // A null random keeps the one set earlier by setSecureRandom or a previous init.
        if (random != null) {
            this.random = random;
        }
        buffer = new byte[0];
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
        engineInit(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
        engineInit(opmode, key, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int offset, int len) {
        byte[] joined = new byte[buffer.length + len];
        System.arraycopy(buffer, 0, joined, 0, buffer.length);
        System.arraycopy(input, offset, joined, buffer.length, len);
        buffer = joined;
        return new byte[0];
    }

    @Override
    protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) {
        engineUpdate(input, offset, len);
        return 0;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int offset, int len) throws BadPaddingException {
        if (input != null) {
            engineUpdate(input, offset, len);
        }
        BigInteger n = key.getModulus();
        // Read as unsigned big-endian: leading zero bytes drop out and an empty buffer reads as 0.
        BigInteger m = new BigInteger(1, buffer);
        buffer = new byte[0];
        // Inputs equal to or above n are rejected; with n = 3233, an input of 3233 fails.
        if (m.compareTo(n) >= 0) {
            throw new BadPaddingException("The input is not below the modulus");
        }
        BigInteger c;
        if (key instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
            SecureRandom r = random != null ? random : new SecureRandom();
            // Blinding factor r lies in 1 to 2^(bits-1); multiplying by r^e before the private
            // step gives (m·r^e)^d = m^d·r mod n, which multiplying by the inverse of r removes at
            // the end, provided the key's public exponent matches its private one.
            BigInteger blind = new BigInteger(n.bitLength() - 1, r).add(BigInteger.ONE);
            BigInteger blinded = m.multiply(blind.modPow(k.getPublicExponent(), n)).mod(n);
            BigInteger m1 = blinded.modPow(k.getPrimeExponentP(), k.getPrimeP());
            BigInteger m2 = blinded.modPow(k.getPrimeExponentQ(), k.getPrimeQ());
            // Garner's recombination; mod keeps h non-negative when m1 < m2. With p = 61, q = 53,
            // CRT coefficient 38, m1 = 4 and m2 = 12: h = (4 − 12)·38 mod 61 = 1, giving 12 + 1·53
            // = 65.
            BigInteger h = m1.subtract(m2).multiply(k.getCrtCoefficient()).mod(k.getPrimeP());
            c = m2.add(h.multiply(k.getPrimeQ())).multiply(blind.modInverse(n)).mod(n);
        } else if (key instanceof RSAPrivateKey) {
            // A private key without CRT values takes the plain private exponent, unblinded.
            c = m.modPow(((RSAPrivateKey) key).getPrivateExponent(), n);
        } else {
            c = m.modPow(((RSAPublicKey) key).getPublicExponent(), n);
        }
        // toByteArray may add a leading sign byte or be shorter than the modulus; copying the
        // rightmost bytes fixes the length, so for a 128-byte modulus a 129-byte array loses its
        // zero byte and a 126-byte one gains two leading zeros.
        byte[] raw = c.toByteArray();
        byte[] out = new byte[modulusLength()];
        int copy = Math.min(raw.length, out.length);
        System.arraycopy(raw, raw.length - copy, out, out.length - copy, copy);
        return out;
    }

    @Override
    protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset) throws BadPaddingException {
        // output must hold modulusLength() bytes from outputOffset, or arraycopy throws.
        byte[] out = engineDoFinal(input, offset, len);
        System.arraycopy(out, 0, output, outputOffset, out.length);
        return out.length;
    }
}
