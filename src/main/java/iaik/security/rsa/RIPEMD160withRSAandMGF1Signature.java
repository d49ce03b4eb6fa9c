package iaik.security.rsa;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.MGF1;
import iaik.security.md.RipeMd160;

/**
 * This is the implementation of the signature with algorithm identifier "RIPEMD160withRSAandMGF1".
 */
public class RIPEMD160withRSAandMGF1Signature extends RSAWithMGF1Signature
{
  // constructor
  /**
   * Construct the RIPEMD160withRSAandMGF1Signature object.
   */
  public RIPEMD160withRSAandMGF1Signature()
  {
    super ("RIPEMD160withRSAandMGF1");
    hashAlgorithm = (AlgorithmID) AlgorithmID.ripeMd160.clone ();
    mgf1Algorithm = (AlgorithmID) AlgorithmID.mgf1.clone();
    mgf1Algorithm.setParameter (hashAlgorithm.toASN1Object ());
    digest = new RipeMd160 ();
    mgf = new MGF1 (hashAlgorithm, digest);
    digestLength = 20;
  }
}
