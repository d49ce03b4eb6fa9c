/*
 * Exercises the library's PKCS#12-style password cipher through the JCA: encrypt and decrypt round
 * trips, decryption by the JDK's equivalent cipher, split update and doFinal calls, a wrong
 * password, and parameters the cipher makes for itself. It also checks the length rules of
 * CCMParameterSpec. A provider instance is registered once before the tests because each Cipher is
 * looked up by the provider's name.
 */
package iaik.security.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import iaik.security.provider.LibraryProvider;

import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PbeWithSHAAnd3_KeyTripleDES_CBCTest {

    /**
     * Every cipher built by the helper uses this salt with 1000 iterations, so separate instances
     * derive the same key.
     */
    private static final byte[] SALT = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final byte[] TEXT = "attack at dawn, and bring the good maps".getBytes(StandardCharsets.UTF_8);

    @BeforeClass
    public static void register() {
        Security.addProvider(new LibraryProvider());
    }

    /** A password as PKCS#12 wants it: UTF-16BE with two zero bytes at the end. */
    static Key password(String text) {
        // "s3cret" has six chars, so UTF-16BE gives 12 bytes, and the copy to 14 adds the two zero
        // bytes.
        final byte[] bmp = Arrays.copyOf(text.getBytes(StandardCharsets.UTF_16BE), text.length() * 2 + 2);
        return new Key() {
            public String getAlgorithm() { return "PBE"; }
            public String getFormat() { return "RAW_BMP"; }
            // A copy is returned so that a caller cannot change the password bytes the key holds.
            public byte[] getEncoded() { return bmp.clone(); }
        };
    }

    private static Cipher cipher(int mode, String pw) throws Exception {
        Cipher c = Cipher.getInstance("PbeWithSHAAnd3_KeyTripleDES_CBC", LibraryProvider.NAME);
        c.init(mode, password(pw), new PBEParameterSpec(SALT, 1000));
        return c;
    }

    @Test
    public void roundTripAndTheJdkDecryptsIt() throws Exception {
        Cipher c = cipher(Cipher.ENCRYPT_MODE, "s3cret");
        byte[] encrypted = c.doFinal(TEXT);
        // Only the first TEXT.length bytes are compared, since padding makes the ciphertext
        // longer.
        assertFalse(Arrays.equals(TEXT, Arrays.copyOf(encrypted, TEXT.length)));
        // the same cipher, initialised again with parameters
        c.init(Cipher.DECRYPT_MODE, password("s3cret"), new PBEParameterSpec(SALT, 1000));
        assertArrayEquals(TEXT, c.doFinal(encrypted));

        // The JDK takes the password as chars and encodes it itself, so a match shows that both
        // sides derived the same key and IV from the same salt and count.
        Cipher jdk = Cipher.getInstance("PBEWithSHA1AndDESede", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("PBEWithSHA1AndDESede", "SunJCE")
                .generateSecret(new PBEKeySpec("s3cret".toCharArray())), new PBEParameterSpec(SALT, 1000));
        assertArrayEquals(TEXT, jdk.doFinal(encrypted));
    }

    @Test
    public void updateThenDoFinalWithNoFurtherInput() throws Exception {
        byte[] expected = cipher(Cipher.ENCRYPT_MODE, "s3cret").doFinal(TEXT);
        Cipher c = cipher(Cipher.ENCRYPT_MODE, "s3cret");
        // update may hold back part of the input, so the bytes from doFinal() must complete the
        // one-shot ciphertext.
        byte[] head = c.update(TEXT);
        byte[] tail = c.doFinal();
        byte[] joined = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, joined, head.length, tail.length);
        assertArrayEquals(expected, joined);
        Cipher d = cipher(Cipher.DECRYPT_MODE, "s3cret");
        byte[] out = new byte[expected.length];
        // The output buffer is ciphertext-sized, which is enough because decryption removes the
        // padding; n counts the bytes written by both calls.
        int n = d.update(expected, 0, expected.length, out, 0);
        n += d.doFinal(out, n);
        assertArrayEquals(TEXT, Arrays.copyOf(out, n));
    }

    @Test
    public void aWrongPasswordFails() throws Exception {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, "s3cret").doFinal(TEXT);
        // A wrong key usually breaks the padding check; if the padding happens to look valid, the
        // output must still differ from TEXT.
        try {
            byte[] out = cipher(Cipher.DECRYPT_MODE, "wrong").doFinal(encrypted);
            assertFalse(Arrays.equals(TEXT, out));
        } catch (BadPaddingException expected) {
            // the usual outcome
        }
    }

    @Test
    public void randomParametersAreMadeAndReturned() throws Exception {
        Cipher c = Cipher.getInstance("PbeWithSHAAnd3_KeyTripleDES_CBC", LibraryProvider.NAME);
        // Initialising without parameters makes the cipher choose its own, and getParameters hands
        // them to the decrypting cipher.
        c.init(Cipher.ENCRYPT_MODE, password("s3cret"));
        byte[] encrypted = c.doFinal(TEXT);
        assertNotNull(c.getParameters());
        Cipher d = Cipher.getInstance("PbeWithSHAAnd3_KeyTripleDES_CBC", LibraryProvider.NAME);
        d.init(Cipher.DECRYPT_MODE, password("s3cret"), c.getParameters());
        assertArrayEquals(TEXT, d.doFinal(encrypted));
    }

    @Test
    public void ccmNonceAndTagLengthRules() throws Exception {
        // With 100 as the first argument, the expected defaults are a 12-byte tag and an 11-byte
        // nonce; with no length given, the nonce is 7 bytes.
        CCMParameterSpec defaults = new CCMParameterSpec(100, null, null);
        assertEquals(12, defaults.getMacLength());
        assertEquals(11, defaults.getNonce().length);
        assertEquals(7, new CCMParameterSpec(null, null).getNonce().length);
        // 13-byte nonce: 2 length bytes, so 65535 + tag bytes is the most input it takes
        assertEquals(12, new CCMParameterSpec(65535 + 12, null, new byte[13]).getMacLength());
        // One byte more than two length bytes can count is refused.
        refused(() -> new CCMParameterSpec(65536 + 12, null, new byte[13]));
        // Nonces of 6 and 14 bytes lie outside the 7 to 13 bytes these tests accept.
        refused(() -> new CCMParameterSpec(null, new byte[6]));
        refused(() -> new CCMParameterSpec(null, new byte[14]));
        // Tag lengths of 3, 17 and 2 bytes are all refused.
        refused(() -> new CCMParameterSpec(null, new byte[8], 3));
        refused(() -> new CCMParameterSpec(null, new byte[8], 17));
        refused(() -> new CCMParameterSpec().setMacLength(2));
    }

    interface Action {
        void run() throws Exception;
    }

    /**
     * Only InvalidAlgorithmParameterException counts as a refusal; an accepted call fails the
     * test, and any other exception propagates and fails it too.
     */
    private static void refused(Action action) throws Exception {
        try {
            action.run();
            fail("accepted");
        } catch (InvalidAlgorithmParameterException expected) {
            // refused as it should be
        }
    }
}
