package iaik.security.md;

import iaik.utils.CryptoUtils;

/**
 * Base of the library's own digest engines. Input is gathered in blocks of blockLength bytes,
 * and each block goes to processBlock within the engineUpdate call that completes it; a digest
 * is finished by pad, which feeds the padding through engineUpdate, and extractBlock.
 * DigestAdapter makes an engine a java.security.MessageDigest.
 */
abstract class AbstractMessageDigest implements Cloneable {

  /** The start of every padding: one 0x80 byte, then zeros; long enough for any padding here. */
  static final byte[] padBytes = new byte[128];

  static {
    padBytes[0] = (byte) 0x80;
  }

  /** The algorithm's name. */
  private final String alg;

  /** The length of the digest in bytes. */
  final int digestLength;

  /** The length of one block in bytes. */
  final int blockLength;

  /** The number of bytes fed in since the last reset. */
  long byteCount;

  /** The block being filled; its first byteCount % blockLength bytes are input. */
  byte[] state;

  AbstractMessageDigest(final String alg, final int digestLength, final int blockLength) {
    this.alg = alg;
    this.digestLength = digestLength;
    this.blockLength = blockLength;
    this.state = new byte[blockLength];
  }

  String getAlgorithm() {
    return this.alg;
  }

  int getDigestLength() {
    return this.digestLength;
  }

  /** Compresses the block of blockLength bytes at offset into the chaining state. */
  abstract void processBlock(byte[] block, int offset);

  /** Feeds the padding, and whatever length field the algorithm appends, through engineUpdate. */
  abstract void pad();

  /** Writes the digestLength bytes of the digest, after pad, to out at offset. */
  abstract void extractBlock(byte[] out, int offset);

  protected void engineUpdate(final byte input) {
    this.state[(int) (this.byteCount % this.blockLength)] = input;
    this.byteCount++;
    if (this.byteCount % this.blockLength == 0) {
      processBlock(this.state, 0);
    }
  }

  protected void engineUpdate(final byte[] input, int offset, int len) {
    while (len > 0) {
      final int used = (int) (this.byteCount % this.blockLength);
      final int n = Math.min(len, this.blockLength - used);
      System.arraycopy(input, offset, this.state, used, n);
      this.byteCount += n;
      offset += n;
      len -= n;
      if (used + n == this.blockLength) {
        processBlock(this.state, 0);
      }
    }
  }

  protected byte[] engineDigest() {
    pad();
    final byte[] digest = new byte[this.digestLength];
    extractBlock(digest, 0);
    engineReset();
    return digest;
  }

  protected void engineReset() {
    this.byteCount = 0;
    CryptoUtils.zeroBlock(this.state);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    final AbstractMessageDigest clone = (AbstractMessageDigest) super.clone();
    clone.state = this.state.clone();
    return clone;
  }
}
