package iaik.security.rsa;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.MGF1;
import iaik.security.md.RipeMd128;

/**
 * This is the implementation of the signature with algorithm identifier "RIPEMD128withRSAandMGF1".
 */
public class RIPEMD128withRSAandMGF1Signature extends RSAWithMGF1Signature
{
  // constructor
  /**
   * Construct the RIPEMD128withRSAandMGF1Signature object.
   */
  public RIPEMD128withRSAandMGF1Signature()
  {
    super ("RIPEMD128withRSAandMGF1");
    hashAlgorithm = (AlgorithmID) AlgorithmID.ripeMd128.clone ();
    mgf1Algorithm = (AlgorithmID) AlgorithmID.mgf1.clone();
    mgf1Algorithm.setParameter (hashAlgorithm.toASN1Object ());
    digest = new RipeMd128 ();
    mgf = new MGF1 (hashAlgorithm, digest);
    digestLength = 16;
  }
}
