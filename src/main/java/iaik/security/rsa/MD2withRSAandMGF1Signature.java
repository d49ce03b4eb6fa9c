package iaik.security.rsa;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.MGF1;
import iaik.security.md.Md2;

/**
 * This is the implementation of the signature with algorithm identifier "MD2withRSAandMGF1".
 */
public class MD2withRSAandMGF1Signature extends RSAWithMGF1Signature
{
  // constructor
  /**
   * Construct the MD2withRSAandMGF1Signature object.
   */
  public MD2withRSAandMGF1Signature()
  {
    super ("MD2withRSAandMGF1");
    hashAlgorithm = (AlgorithmID) AlgorithmID.md2.clone ();
    mgf1Algorithm = (AlgorithmID) AlgorithmID.mgf1.clone();
    mgf1Algorithm.setParameter (hashAlgorithm.toASN1Object ());
    digest = new Md2 ();
    mgf = new MGF1 (hashAlgorithm, digest);
    digestLength = 16;
  }
}
