/*
 * Turns encoded key specs into RSA-OAEP key objects and back, with no state kept between calls.
 * Each method first checks the runtime type of its argument with instanceof. It then hands the
 * encoded bytes to the RSAOaepPublicKey or RSAOaepPrivateKey constructor, which does all parsing.
 * Public keys go with X.509 encoding and private keys with PKCS#8.
 */
package iaik.security.rsa;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * This class is the KeyFactory for RSA-OAEP keys. It provides creating
 * RSA-OAEP keys from input KeySpec objects of type PKCS#8 or X.509, and vice
 * versa.
 */
public final class RSAOaepKeyFactory extends KeyFactorySpi {

  protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
      throws InvalidKeySpecException {
    // instanceof is false for null, so a null spec gets this same exception.
    if (! (keySpec instanceof PKCS8EncodedKeySpec)) {
      throw new InvalidKeySpecException("Only PKCS8EncodedKeySpec allowed.");
    }
    try {
      return new RSAOaepPrivateKey (((PKCS8EncodedKeySpec) keySpec).getEncoded());
    } catch (InvalidKeyException e) {
      // The engine method may only declare InvalidKeySpecException, so parse failures from the
      // constructor are rewrapped here, keeping the cause's text in the message.
      throw new InvalidKeySpecException("Parsing error: " + e.toString());
    }
  }

  protected PublicKey engineGeneratePublic(KeySpec keySpec)
      throws InvalidKeySpecException {
    if (! (keySpec instanceof X509EncodedKeySpec)) {
      throw new InvalidKeySpecException("Only X509EncodedKeySpec allowed.");
    }
    try {
      return new RSAOaepPublicKey(((X509EncodedKeySpec) keySpec).getEncoded());
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException("Parsing error: " + e.toString());
    }
  }

  protected KeySpec engineGetKeySpec(Key key, Class keySpec)
      throws InvalidKeySpecException {
    KeySpec theSpec = null;
    if (key instanceof RSAOaepPublicKey) {
      // isAssignableFrom accepts a request for X509EncodedKeySpec or any supertype of it, but the
      // result is always a plain X509EncodedKeySpec.
      if (X509EncodedKeySpec.class.isAssignableFrom (keySpec)) {
	theSpec = new X509EncodedKeySpec (key.getEncoded());
      }
      else {
	throw new InvalidKeySpecException
	  ("Only can convert public RSA-OAEP key to X509EncodedKeySpec.");
      }
    }
    else if (key instanceof RSAOaepPrivateKey) {
      if (PKCS8EncodedKeySpec.class.isAssignableFrom (keySpec)) {
	theSpec = new PKCS8EncodedKeySpec (key.getEncoded());
      }
      else {
	throw new InvalidKeySpecException
	  ("Only can convert private RSA-OAEP key to PKCS8EncodedKeySpec.");
      }
    }
    else {
      // Plain RSA keys from other providers end up here; engineTranslateKey converts them first.
      throw new InvalidKeySpecException("Only can convert RSA-OAEP keys.");
    }
    return theSpec;
  }

  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    Key theKey = null;

    // Translation re-parses the key's own encoding, so an encoding the RSA-OAEP constructors
    // reject surfaces as their InvalidKeyException.
    if (key instanceof java.security.interfaces.RSAPublicKey) {
      theKey = new RSAOaepPublicKey (key.getEncoded ());
    }
    else if (key instanceof java.security.interfaces.RSAPrivateKey) {
      theKey = new RSAOaepPrivateKey (key.getEncoded ());
    }
    else {
      throw new InvalidKeyException
	("Only keys of type RSAPublicKey and RSAPrivateKey can be translated.");
    }

    return theKey;
  }

}
