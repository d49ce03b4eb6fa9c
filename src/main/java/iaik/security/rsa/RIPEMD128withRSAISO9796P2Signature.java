package iaik.security.rsa;

import iaik.security.md.RipeMd128;
import iaik.security.random.RipeMd128Random;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * This is the implementation of the signature according to ISO9796-2
 * with algorithm identifier "RIPEMD128/RSA-ISO9796-2".
 * Only RIPEMD128 and RIPEMD-128 (in any letter case) are accepted as digest names.
 */

public class RIPEMD128withRSAISO9796P2Signature  extends  RSAISO9796P2Signature {

  /**
   * Hash identifier byte.
   */
  public static final byte HASH_ID = (byte) 0x32;


  /**
   * Constructor.
   */
  public RIPEMD128withRSAISO9796P2Signature () {
    super("RIPEMD128/RSA-ISO9796-2" , 16,
        HASH_ID);
    messageDigest = new RipeMd128();
  }

  @Override
  protected boolean matchesDigestName(final String algName) {
    String upperCasedAlgName = algName.toUpperCase(Locale.US);
    return (upperCasedAlgName.equals("RIPEMD128") ||
        upperCasedAlgName.equals("RIPEMD-128"));
  }

  @Override
  protected SecureRandom getRandom() {
    if (random == null) {
      setRandom(new RipeMd128Random());
    }
    return random;
  }
}
