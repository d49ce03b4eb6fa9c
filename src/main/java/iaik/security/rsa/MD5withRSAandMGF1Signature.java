package iaik.security.rsa;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.MGF1;
import iaik.security.md.Md5;

/**
 * This is the implementation of the signature with algorithm identifier "MD5withRSAandMGF1".
 */
public class MD5withRSAandMGF1Signature extends RSAWithMGF1Signature
{
  // constructor
  /**
   * Construct the MD5withRSAandMGF1Signature object.
   */
  public MD5withRSAandMGF1Signature()
  { 
    super ("MD5withRSAandMGF1");
    hashAlgorithm = (AlgorithmID) AlgorithmID.md5.clone ();
    mgf1Algorithm = (AlgorithmID) AlgorithmID.mgf1.clone();
    mgf1Algorithm.setParameter (hashAlgorithm.toASN1Object ());
    digest = new Md5 ();
    mgf = new MGF1 (hashAlgorithm, digest);
    digestLength = 16;
  }
}
