package iaik.security.md;

/**
 * Base of the BLAKE digests: BLAKE-224 and BLAKE-256 (ArxBlockDigest, 64-byte blocks) and
 * BLAKE-384 and BLAKE-512 (LongStateDigest, 128-byte blocks).
 */
abstract class LongBlockDigest extends AbstractMessageDigest {

  /** BLAKE's ten permutations of the sixteen message words. */
  private static final int[][] SIGMA = {
      { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 },
      { 14, 10, 4, 8, 9, 15, 13, 6, 1, 12, 0, 2, 11, 7, 5, 3 },
      { 11, 8, 12, 0, 5, 2, 15, 13, 10, 14, 3, 6, 7, 1, 9, 4 },
      { 7, 9, 3, 1, 13, 12, 11, 14, 2, 6, 5, 10, 4, 0, 15, 8 },
      { 9, 0, 5, 7, 2, 4, 10, 15, 14, 1, 11, 12, 6, 8, 3, 13 },
      { 2, 12, 6, 10, 0, 11, 8, 3, 4, 13, 7, 5, 15, 14, 1, 9 },
      { 12, 5, 1, 15, 14, 13, 4, 10, 0, 7, 6, 3, 9, 2, 8, 11 },
      { 13, 11, 7, 14, 12, 1, 3, 9, 5, 0, 15, 4, 8, 6, 2, 10 },
      { 6, 15, 14, 9, 11, 3, 0, 8, 12, 2, 13, 7, 1, 4, 10, 5 },
      { 10, 2, 8, 4, 7, 6, 1, 5, 15, 11, 9, 14, 3, 12, 13, 0 } };

  /**
   * The permutations of rounds 0 to 15 in a row: round r uses SIGMA[r % 10], entries 16r to
   * 16r + 15. BLAKE-224 and BLAKE-256 read the first 14 rounds.
   */
  static final int[] messagePermutation = new int[16 * 16];

  static {
    for (int r = 0; r < 16; r++) {
      System.arraycopy(SIGMA[r % 10], 0, messagePermutation, r << 4, 16);
    }
  }

  /** The byte that ends the padding before the length field: 1 for BLAKE-256/512, 0 for BLAKE-224/384. */
  final byte paddingByte;

  /** The length of the digest in 32-bit words. */
  final int digestIntLength;

  /**
   * @param digestBits
   *          the length of the digest in bits, which names the algorithm.
   * @param blockLength
   *          the length of a block in bytes.
   * @param paddingByte
   *          the byte that ends the padding.
   * @param digestLength
   *          the length of the digest in bytes.
   */
  LongBlockDigest(final int digestBits, final int blockLength, final byte paddingByte,
      final int digestLength) {
    super("BLAKE" + digestBits, digestLength, blockLength);
    this.paddingByte = paddingByte;
    this.digestIntLength = digestLength >>> 2;
  }
}
