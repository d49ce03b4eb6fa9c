package iaik.security.md;

import iaik.utils.CryptoUtils;

/**
 * Internal base class for the Groestl digests.
 */
abstract class GroestlDigest extends AbstractMessageDigest {

  /** Length field holding the number of blocks, appended when padding. */
  byte[] lengthField;

  /** The number of bits in one data block. */
  final int blockBits;

  /**
   * Create a new object with the properties set according to the internal parameters.
   * 
   * @param digestLength
   *          the desired output length in bytes.
   * @param blockLength
   *          the size of the iteration block in bytes.
   */
  GroestlDigest(final int digestLength, final int blockLength) {
    super("Groestl" + (digestLength << 3), digestLength, blockLength);
    this.lengthField = new byte[8];
    this.blockBits = blockLength << 3;
  }

  /**
   * Pads with w zero bits so that data, one marker bit, w bits and a 64-bit block count fill whole
   * blocks: w = (-bits - 65) mod blockBits. Example with 64-byte blocks and 10 bytes: w = 367, 1
   * block, 46 padding bytes plus 8 length bytes.
   */
  @Override
  protected void pad() {
    final long bitLength = this.byteCount << 3;
    final int paddingBits = (this.blockBits + ((int) (-bitLength - 65) % this.blockBits))
        % this.blockBits;
    final long blockCount = (bitLength + paddingBits + 65) / this.blockBits;

    /* length field is in big-endian byte-order */
    for (int i = 0; i < this.lengthField.length; i++) {
      this.lengthField[this.lengthField.length - 1 - i] = (byte) (blockCount >>> (i << 3));
    }

    engineUpdate(padBytes, 0, (paddingBits + 1) >>> 3);
    engineUpdate(this.lengthField, 0, this.lengthField.length);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    final GroestlDigest clone = (GroestlDigest) super.clone();
    clone.lengthField = this.lengthField.clone();
    return clone;
  }

  @Override
  protected void engineReset() {
    // Clears byteCount, lengthField and state directly.
    this.byteCount = 0;
    CryptoUtils.zeroBlock(this.lengthField);
    CryptoUtils.zeroBlock(this.state);
  }

}
