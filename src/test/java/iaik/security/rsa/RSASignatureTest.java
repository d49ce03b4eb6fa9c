package iaik.security.rsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.security.provider.LibraryProvider;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

public class RSASignatureTest {

    private static final byte[] MESSAGE = "pay 10 to alice".getBytes(StandardCharsets.UTF_8);
    private static KeyPair keys;

    @BeforeClass
    public static void setUp() throws Exception {
        Security.addProvider(new LibraryProvider());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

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

    @Test
    public void pssSignatureIsCheckedByAnIndependentImplementation() throws Exception {
        byte[] signature = sign("RIPEMD160withRSAandMGF1", MESSAGE);
        RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
        PSSSigner verifier = new PSSSigner(new RSAEngine(), new RIPEMD160Digest(), 20);
        verifier.init(false, new RSAKeyParameters(false, pub.getModulus(), pub.getPublicExponent()));
        verifier.update(MESSAGE, 0, MESSAGE.length);
        assertTrue(verifier.verifySignature(signature));
    }

    @Test
    public void iso9796SignatureRecoversAShortMessageAndPartOfALongOne() throws Exception {
        byte[] signature = sign("RIPEMD128/RSA-ISO9796-2", MESSAGE);
        Signature s = Signature.getInstance("RIPEMD128/RSA-ISO9796-2", LibraryProvider.NAME);
        s.initVerify(keys.getPublic());
        assertTrue(s.verify(signature));
        assertArrayEquals(MESSAGE, recovered(s));

        byte[] longMessage = new byte[300];
        Arrays.fill(longMessage, (byte) 'x');
        byte[] longSignature = sign("RSA-ISO9796-2", longMessage);
        s = Signature.getInstance("RSA-ISO9796-2", LibraryProvider.NAME);
        s.initVerify(keys.getPublic());
        assertFalse(s.verify(longSignature));
        s.initVerify(keys.getPublic());
        s.update(longMessage);
        assertTrue(s.verify(longSignature));
        assertEquals(127 - 4 - 20, recovered(s).length);
    }

    @SuppressWarnings("deprecation")
    private static byte[] recovered(Signature s) {
        return (byte[]) s.getParameter("recoveredMessage");
    }

    @Test
    public void oaepKeysRoundTripThroughTheFactory() throws Exception {
        KeyFactory factory = KeyFactory.getInstance("RSA-OAEP", LibraryProvider.NAME);
        RSAPublicKey pub = (RSAPublicKey) factory.translateKey(keys.getPublic());
        assertEquals(((RSAPublicKey) keys.getPublic()).getModulus(), pub.getModulus());
        byte[] encoded = factory.getKeySpec(pub, X509EncodedKeySpec.class).getEncoded();
        assertArrayEquals(encoded, factory.generatePublic(new X509EncodedKeySpec(encoded)).getEncoded());
        byte[] privateEncoded = factory.translateKey(keys.getPrivate()).getEncoded();
        assertArrayEquals(privateEncoded, factory.getKeySpec(factory.generatePrivate(
                new PKCS8EncodedKeySpec(privateEncoded)), PKCS8EncodedKeySpec.class).getEncoded());
    }
}
