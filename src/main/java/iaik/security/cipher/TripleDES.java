/*
 * Wraps a JDK "DESede" Cipher built at each init from the mode and padding recorded so far, so
 * engineSetMode and engineSetPadding take effect only for later inits. Keys pass a 24-byte length
 * check and are rewrapped as DESede SecretKeySpecs. Update and doFinal go straight to that cipher,
 * so an init must come first.
 */
package iaik.security.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES (DESede) with a 24-byte key, in ECB or CBC mode with PKCS#5 padding; the block
 * operations are the JDK's.
 */
public class TripleDES extends CipherSpi {

    /**
     * These defaults give "DESede/ECB/PKCS5Padding" when neither setter is called.
     */
    private String mode = "ECB";
    private String padding = "PKCS5Padding";
    private Cipher cipher;

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (!mode.equalsIgnoreCase("ECB") && !mode.equalsIgnoreCase("CBC")) {
            throw new NoSuchAlgorithmException("Mode not supported: " + mode);
        }
        this.mode = mode.toUpperCase();
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!padding.equalsIgnoreCase("PKCS5Padding") && !padding.equalsIgnoreCase("NoPadding")) {
            throw new NoSuchPaddingException("Padding not supported: " + padding);
        }
        // Padding is kept as given and mode in upper case; both go into the transformation string
        // at the next init.
        this.padding = padding;
    }

    @Override
    protected int engineGetBlockSize() {
        return 8;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        // Before init an upper guess of one extra block, for example 16 input bytes give 24;
        // afterwards the JDK cipher's own figure.
        return cipher == null ? inputLen + 8 : cipher.getOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
        // After a CBC init this is the IV passed in params or the one the JDK cipher chose.
        return cipher == null ? null : cipher.getIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return cipher == null ? null : cipher.getParameters();
    }

    private Cipher newCipher() throws InvalidKeyException {
        try {
            // A failed lookup is reported as InvalidKeyException carrying its message.
            return Cipher.getInstance("DESede/" + mode + "/" + padding);
        } catch (Exception e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    private static Key desede(Key key) throws InvalidKeyException {
        // getEncoded may be null for keys with no encoding; a 16-byte two-key value is rejected as
        // well.
        if (key == null || key.getEncoded() == null || key.getEncoded().length != 24) {
            throw new InvalidKeyException("Triple DES takes a 24-byte key");
        }
        // The bytes are relabelled "DESede" whatever the key's algorithm name, so a SecretKey
        // named otherwise still works.
        return new SecretKeySpec(key.getEncoded(), "DESede");
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        cipher = newCipher();
        cipher.init(opmode, desede(key), random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher = newCipher();
        // For CBC, params carry the IV; a decrypting JDK cipher needs one.
        cipher.init(opmode, desede(key), params, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher = newCipher();
        cipher.init(opmode, desede(key), params, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int offset, int len) {
        return cipher.update(input, offset, len);
    }

    @Override
    protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset)
            throws ShortBufferException {
        return cipher.update(input, offset, len, output, outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int offset, int len)
            throws IllegalBlockSizeException, BadPaddingException {
        // A null input finishes with what the cipher has buffered from earlier updates.
        return input == null ? cipher.doFinal() : cipher.doFinal(input, offset, len);
    }

    @Override
    protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return input == null ? cipher.doFinal(output, outputOffset) : cipher.doFinal(input, offset, len, output, outputOffset);
    }
}
