/*
 * Signs and verifies through the library provider with the randomised MGF1 schemes and with ISO
 * 9796-2, checks message recovery, and cross-checks both against BouncyCastle. It then covers raw
 * RSA through Cipher and key translation through the RSA-OAEP key factory. One 1024-bit key pair,
 * made once before the tests, is shared by every test except the odd-modulus one, which makes its
 * own.
 */
package iaik.security.rsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.security.provider.LibraryProvider;

import org.bouncycastle.crypto.digests.RIPEMD128Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.ISO9796d2Signer;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class RSASignatureTest {

    private static final byte[] MESSAGE = "pay 10 to alice".getBytes(StandardCharsets.UTF_8);
    private static KeyPair keys;

    @BeforeClass
    public static void setUp() throws Exception {
        // Registered so that the helpers can ask for the provider by name; the key generator is
        // looked up by algorithm alone.
        Security.addProvider(new LibraryProvider());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    /**
     * Each call gets a fresh Signature, so no state carries over between signing and verifying.
     */
    private static byte[] sign(String algorithm, byte[] message) throws Exception {
        Signature s = Signature.getInstance(algorithm, LibraryProvider.NAME);
        s.initSign(keys.getPrivate());
        s.update(message);
        return s.sign();
    }

    private static boolean verify(String algorithm, byte[] message, byte[] signature) throws Exception {
        Signature s = Signature.getInstance(algorithm, LibraryProvider.NAME);
        s.initVerify(keys.getPublic());
        s.update(message);
        return s.verify(signature);
    }

    @Test
    public void everySchemeVerifiesItsSignatureAndRefusesAChangedMessage() throws Exception {
        byte[] changed = "pay 99 to alice".getBytes(StandardCharsets.UTF_8);
        for (String algorithm : new String[]{"MD2withRSAandMGF1", "MD5withRSAandMGF1", "RIPEMD128withRSAandMGF1",
                "RIPEMD160withRSAandMGF1", "RSA-ISO9796-2", "RIPEMD128/RSA-ISO9796-2"}) {
            byte[] signature = sign(algorithm, MESSAGE);
            assertTrue(algorithm, verify(algorithm, MESSAGE, signature));
            assertFalse(algorithm, verify(algorithm, changed, signature));
        }
        // PSS is randomised: two signatures of one message differ
        assertFalse(Arrays.equals(sign("MD5withRSAandMGF1", MESSAGE), sign("MD5withRSAandMGF1", MESSAGE)));
    }

    /** A 1025-bit key: the encoded message is a byte shorter than the modulus, its first byte whole. */
    @Test
    public void pssInteroperatesWithAnIndependentImplementationOnAnOddModulus() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 1025 bits make a 129-byte modulus whose top byte holds a single bit.
        generator.initialize(1025);
        KeyPair odd = generator.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) odd.getPublic();
        RSAPrivateCrtKey priv = (RSAPrivateCrtKey) odd.getPrivate();
        // half of the encoded messages start with a byte of 0x80 or more: try enough of them
        for (int i = 0; i < 12; i++) {
            Signature s = Signature.getInstance("RIPEMD160withRSAandMGF1", LibraryProvider.NAME);
            s.initSign(priv);
            s.update(MESSAGE);
            byte[] signature = s.sign();
            // BouncyCastle's PSS with RIPEMD-160 and a 20-byte salt must accept the library's
            // signature.
            PSSSigner bc = new PSSSigner(new RSAEngine(), new RIPEMD160Digest(), 20);
            bc.init(false, new RSAKeyParameters(false, pub.getModulus(), pub.getPublicExponent()));
            bc.update(MESSAGE, 0, MESSAGE.length);
            assertTrue(bc.verifySignature(signature));

            bc = new PSSSigner(new RSAEngine(), new RIPEMD160Digest(), 20);
            // The reverse direction: BouncyCastle signs with only the modulus and the private
            // exponent, and the library verifies.
            bc.init(true, new RSAKeyParameters(true, priv.getModulus(), priv.getPrivateExponent()));
            bc.update(MESSAGE, 0, MESSAGE.length);
            // The Signature object that signed is reinitialised to verify.
            s.initVerify(pub);
            s.update(MESSAGE);
            assertTrue(s.verify(bc.generateSignature()));
        }
    }

    @Test
    public void iso9796SignatureRecoversAShortMessageAndPartOfALongOne() throws Exception {
        // The short message fits inside the signature, so verify needs no update and recovers all
        // of it.
        byte[] signature = sign("RIPEMD128/RSA-ISO9796-2", MESSAGE);
        Signature s = Signature.getInstance("RIPEMD128/RSA-ISO9796-2", LibraryProvider.NAME);
        s.initVerify(keys.getPublic());
        assertTrue(s.verify(signature));
        assertArrayEquals(MESSAGE, recovered(s));
        // An empty message must also sign and verify.
        assertTrue(verify("RSA-ISO9796-2", new byte[0], sign("RSA-ISO9796-2", new byte[0])));

        byte[] longMessage = new byte[300];
        Arrays.fill(longMessage, (byte) 'x');
        byte[] longSignature = sign("RSA-ISO9796-2", longMessage);
        s = Signature.getInstance("RSA-ISO9796-2", LibraryProvider.NAME);
        s.initVerify(keys.getPublic());
        // Without the 300 bytes supplied, the long signature cannot verify, since only part of the
        // message is recoverable.
        assertFalse(s.verify(longSignature));
        // A fresh initVerify clears the failed attempt before the message is fed in.
        s.initVerify(keys.getPublic());
        s.update(longMessage);
        assertTrue(s.verify(longSignature));
        // a 1024-bit modulus: 128 bytes less the header, the hash and the trailer
        assertEquals(128 - 1 - 20 - 2, recovered(s).length);
    }

    @Test
    public void iso9796InteroperatesWithAnIndependentImplementation() throws Exception {
        RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
        RSAPrivateCrtKey priv = (RSAPrivateCrtKey) keys.getPrivate();
        byte[] longMessage = new byte[300];
        Arrays.fill(longMessage, (byte) 'y');
        for (byte[] message : new byte[][]{MESSAGE, longMessage}) {
            // false selects BouncyCastle's explicit two-byte trailer, the trailer size counted in
            // the recovery test.
            ISO9796d2Signer bc = new ISO9796d2Signer(new RSAEngine(), new RIPEMD128Digest(), false);
            bc.init(false, new RSAKeyParameters(false, pub.getModulus(), pub.getPublicExponent()));
            bc.update(message, 0, message.length);
            assertTrue(bc.verifySignature(sign("RIPEMD128/RSA-ISO9796-2", message)));

            // SHA-1 here matches the 20-byte hash counted for RSA-ISO9796-2 in the recovery test.
            bc = new ISO9796d2Signer(new RSAEngine(), new SHA1Digest(), false);
            bc.init(true, new RSAKeyParameters(true, priv.getModulus(), priv.getPrivateExponent()));
            bc.update(message, 0, message.length);
            byte[] signature = bc.generateSignature();
            Signature s = Signature.getInstance("RSA-ISO9796-2", LibraryProvider.NAME);
            s.initVerify(pub);
            // This is a reference comparison: only the long message needs its unrecovered part fed
            // in.
            if (message != MESSAGE) {
                s.update(message);
            }
            assertTrue(s.verify(signature));
            // Both sides must agree on which bytes were recovered from the signature.
            assertArrayEquals(bc.getRecoveredMessage(), recovered(s));
        }
    }

    @SuppressWarnings("deprecation")
    private static byte[] recovered(Signature s) {
        return (byte[]) s.getParameter("recoveredMessage");
    }

    @Test
    public void rawRsaFedByUpdateThenFinishedByDoFinal() throws Exception {
        Cipher rsa = Cipher.getInstance("RSA", LibraryProvider.NAME);
        rsa.init(Cipher.ENCRYPT_MODE, keys.getPublic());
        rsa.update(MESSAGE);
        byte[] encrypted = rsa.doFinal();
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        byte[] decrypted = rsa.doFinal(encrypted);
        // Raw decryption can return a block longer than the message, so only its last
        // MESSAGE.length bytes are compared.
        assertArrayEquals(MESSAGE, Arrays.copyOfRange(decrypted, decrypted.length - MESSAGE.length, decrypted.length));
    }

    @Test
    public void oaepKeysRoundTripThroughTheFactory() throws Exception {
        KeyFactory factory = KeyFactory.getInstance("RSA-OAEP", LibraryProvider.NAME);
        // translateKey must keep the modulus of the generated key.
        RSAPublicKey pub = (RSAPublicKey) factory.translateKey(keys.getPublic());
        assertEquals(((RSAPublicKey) keys.getPublic()).getModulus(), pub.getModulus());
        byte[] encoded = factory.getKeySpec(pub, X509EncodedKeySpec.class).getEncoded();
        // The X.509 encoding must survive a decode and re-encode unchanged; the PKCS#8 check below
        // does the same for the private key.
        assertArrayEquals(encoded, factory.generatePublic(new X509EncodedKeySpec(encoded)).getEncoded());
        byte[] privateEncoded = factory.translateKey(keys.getPrivate()).getEncoded();
        assertArrayEquals(privateEncoded, factory.getKeySpec(factory.generatePrivate(
                new PKCS8EncodedKeySpec(privateEncoded)), PKCS8EncodedKeySpec.class).getEncoded());
    }
}
