package iaik.security.rsa;

import iaik.pkcs.pkcs1.RSACipher;
import iaik.utils.Util;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA Cipher-Spi used by the signature classes of this package. Instances are created
 * directly or, if one is set, by an RSACipherFactory.
 */
public class RSA extends RSACipher
{
  public static final int DECRYPT_MODE = 2;
  public static final int ENCRYPT_MODE = 1;

  // private static variables
  private static RSACipherFactory cipherFactory;

  static {
    Util.toString((byte[]) null, -1, 1);
  }

  protected RSA()
  {}

  static synchronized RSA createCipher() {
    return cipherFactory == null ? new RSA() : cipherFactory.getInstance();
  }

  /**
   * Sets the RSACipherFactory whose getInstance() method is used by createCipher().
   *
   * @param factory the cipher-factory to be used by this SPI
   */
  public static synchronized void setRSACipherFactory(final RSACipherFactory factory) {
    cipherFactory = factory;
  }

  protected void initCipher(int opmode, Key key, SecureRandom
      random) throws InvalidKeyException{
    super.engineInit(opmode, key, random);
  }

  protected byte[] cipherFinal(byte[] input, int inOff, int inLen)
      throws BadPaddingException {
    return super.engineDoFinal(input, inOff, inLen);
  }

  protected void applyPadding(final String padding) throws NoSuchPaddingException {
    super.engineSetPadding(padding);
  }

  protected void applyMode(String mode) {
    super.engineSetMode(mode);
  }

  @Override
  public SecureRandom getSecureRandom() {
    return super.getSecureRandom();
  }

  @Override
  public void setSecureRandom(SecureRandom secureRandom) {
    super.setSecureRandom(secureRandom);
  }

}
