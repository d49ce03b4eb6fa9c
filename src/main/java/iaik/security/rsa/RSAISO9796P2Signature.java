/*
 * Supplies the raw RSA step for the ISO 9796-2 signature base class. engineInitSign and
 * engineInitVerify take a cipher from RSA.createCipher, set ECB mode and no padding, and
 * initialize it with the key. The private key uses encrypt mode and the public key uses decrypt
 * mode. They also record the modulus bit length and hand the modulus to setModulus. rawSign and
 * rawRecover then run that cipher once over one block, so an init call must come first.
 */
package iaik.security.rsa;

import iaik.iso.iso9796.ISO9796P2Signature;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * This is the implementation of the signature according to ISO9796-2 using RSA.
 *
 * @see iaik.iso.iso9796.ISO9796P2Signature
 * @see iaik.security.rsa.RIPEMD128withRSAISO9796P2Signature
 */

public class RSAISO9796P2Signature extends ISO9796P2Signature{

  private RSA rsaCipher;

  private int modulusBits;

  /**
   * Create the signature with the algorithm name "RSA-ISO9796-2".
   */
  public RSAISO9796P2Signature () {
    super("RSA-ISO9796-2");
  }

  protected RSAISO9796P2Signature (String algorithmName, int digestLength, byte hashId) {
    super(algorithmName, digestLength, hashId);
  }

  @Override
  protected byte[] rawSign(byte[] data) throws SignatureException {
    if (rsaCipher == null) throw new NullPointerException("RSA Cipher must not be null!");
    // The random is set again on every signature, taken from getRandom, which a subclass may
    // override to create a default generator.
    rsaCipher.setSecureRandom(getRandom());
    try {
      return rsaCipher.cipherFinal (data, 0, data.length);
    } catch (Exception e) {
      // Any cipher failure becomes a SignatureException that keeps only the original message text.
      throw new SignatureException (e.toString ());
    }
  }

  @Override
  protected byte[] rawRecover(byte[] data) throws SignatureException {
    if (rsaCipher == null) throw new NullPointerException("RSA Cipher must not be null!");

    // This is the modulus length in bytes, rounded up: a 1024-bit modulus gives (1024+7)/8 = 128,
    // and a 1025-bit one gives 129. The input must be exactly that long.
    int k = (modulusBits + 7) / 8;
    if (k != data.length) {
      throw new SignatureException("Signature value must be k bits long.");
    }

    try {
      return rsaCipher.cipherFinal(data, 0, data.length);
    } catch (Exception e) {
      throw new SignatureException (e.toString ());
    }
  }

  @Override
  protected void engineInitSign (PrivateKey privateKey){
    try {
      rsaCipher = RSA.createCipher ();
      rsaCipher.applyMode("ECB");
      rsaCipher.applyPadding ("NoPadding");
      rsaCipher.initCipher (RSA.ENCRYPT_MODE, privateKey, null);

      // If the key is not an RSAPrivateKey, this cast fails and the generic catch reports the
      // failure as an InvalidKeyException.
      RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) privateKey;
      BigInteger modulus = rsaPrivateKey.getModulus ();
      modulusBits = modulus.bitLength ();
      setModulus (modulus);
    } catch (InvalidKeyException ike) {
      throw  sneakyThrow(ike);
    } catch (Exception e) {
      throw sneakyThrow(new InvalidKeyException ("InitSign error: " + e.toString ()));
    }
  }

  @Override
  protected void engineInitSign (PrivateKey privateKey, SecureRandom random)
      {
    engineInitSign (privateKey);
    // The random is set after the cipher is initialized because engineInitSign(PrivateKey) does
    // not touch it.
    setRandom (random);
  }

  @Override
  protected void engineInitVerify (PublicKey publicKey) {
    try {
      rsaCipher = RSA.createCipher ();
      rsaCipher.applyMode("ECB");
      rsaCipher.applyPadding ("NoPadding");
      rsaCipher.initCipher (RSA.DECRYPT_MODE, publicKey, null);

      RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
      BigInteger modulus = rsaPublicKey.getModulus ();
      modulusBits = modulus.bitLength ();
      setModulus (modulus);
    } catch (InvalidKeyException ike) {
      throw  sneakyThrow(ike);
    } catch (Exception e) {
      throw sneakyThrow(new InvalidKeyException ("InitVerify error: " + e.toString ()));
    }

  }

  /**
   * Throws the given exception unchecked; the init methods above do not declare InvalidKeyException.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Callers infer T as an unchecked type, so a checked exception passes through without being
    // declared. The RuntimeException return type lets callers write throw so the compiler sees
    // that the branch ends.
    throw (T) thrown;
  }

}
