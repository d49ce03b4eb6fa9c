/*
 * Exposes a package-internal digest engine through the JCA MessageDigest API. The constructor
 * takes the wrapped engine's algorithm name and digest length, and each engine method forwards
 * reset, update and digest calls to that one wrapped instance, which holds all hashing state.
 */
package iaik.security.md;

import iaik.utils.Util;

import java.security.MessageDigest;

/**
 * A Message Digest.
 */
abstract class DigestAdapter
  extends MessageDigest
{
  private AbstractMessageDigest digest;

  private final int digestLength;

  DigestAdapter(AbstractMessageDigest digest)
  {
    super(digest.getAlgorithm());

    this.digest = digest;
    // Read once here, so engineGetDigestLength answers without calling into the wrapped engine.
    this.digestLength = this.digest.getDigestLength();
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    DigestAdapter clone =  (DigestAdapter) super.clone();
    // super.clone copies this field by reference, so without this line the clone and the original
    // would update one shared hashing state.
    clone.digest = (AbstractMessageDigest) digest.clone();
    return clone;
  }
  
  /* (non-Javadoc)
   * @see java.security.MessageDigestSpi#engineDigest()
   */
  @Override
  protected byte[] engineDigest()
  {
    return digest.engineDigest();
  }

  /* (non-Javadoc)
   * @see java.security.MessageDigestSpi#engineGetDigestLength()
   */
  @Override
  protected int engineGetDigestLength()
  {
    return this.digestLength;
  }

  /* (non-Javadoc)
   * @see java.security.MessageDigestSpi#engineReset()
   */
  @Override
  protected void engineReset()
  {
    digest.engineReset();    
  }

  /* (non-Javadoc)
   * @see java.security.MessageDigestSpi#engineUpdate(byte)
   */
  @Override
  protected void engineUpdate(byte input)
  {
    this.digest.engineUpdate(input);
  }
  
  /* (non-Javadoc)
   * @see java.security.MessageDigestSpi#engineUpdate(byte[], int, int)
   */
  @Override
  protected void engineUpdate(byte[] input, int offset, int len)
  {
    digest.engineUpdate(input, offset, len);
  }
  
  /**
   * JVM data mode.
   */
  static final int jvmDataMode = Util.getJVMDataMode();  
}
