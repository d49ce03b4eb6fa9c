package iaik.security.md;

import iaik.utils.CryptoUtils;

/**
 * Base of the Groestl digests on a state of 32-bit words (IntStateDigest): the chaining value,
 * its initial value and the round's byte substitution and mixing of columns.
 */
abstract class IntBlockDigest extends GroestlDigest {

  /** SUB_MIX[m][x] is m times the AES S-box's image of x, the S-box that Groestl's SubBytes uses. */
  private static final int[][] SUB_MIX = new int[8][256];

  /** The first row of the circulant matrix of MixBytes; row i is this row rotated right by i. */
  private static final int[] MIX_ROW = { 2, 2, 3, 4, 5, 3, 5, 7 };

  static {
    // The S-box maps x to the affine image of its inverse in GF(2^8) modulo x^8+x^4+x^3+x+1.
    for (int x = 0; x < 256; x++) {
      int inverse = 0;
      for (int y = 1; y < 256 && x != 0; y++) {
        if (multiply(x, y) == 1) {
          inverse = y;
          break;
        }
      }
      int s = inverse;
      for (int shift = 1; shift < 5; shift++) {
        s ^= ((inverse << shift) | (inverse >>> (8 - shift))) & 0xff;
      }
      for (int m = 0; m < 8; m++) {
        SUB_MIX[m][x] = multiply(m, s ^ 0x63);
      }
    }
  }

  /** The chaining value: two words a column, rows 0 to 3 in the even word, big-endian. */
  int[] chainValue;

  /** The output transformation's result as bytes, before truncation to digestLength. */
  byte[] digestWords;

  /**
   * @param digestBits
   *          the length of the digest in bits.
   * @param columns
   *          the number of 8-byte columns of the state, which is also the block length in
   *          8-byte units.
   */
  IntBlockDigest(final int digestBits, final int columns) {
    super(digestBits >>> 3, columns << 3);
    this.chainValue = new int[columns << 1];
    this.digestWords = new byte[columns << 2];
  }

  /** Product of a and b in GF(2^8) modulo x^8+x^4+x^3+x+1. */
  private static int multiply(int a, int b) {
    int product = 0;
    while (b != 0) {
      if ((b & 1) != 0) {
        product ^= a;
      }
      a = (a << 1) ^ ((a & 0x80) != 0 ? 0x11b : 0);
      b >>>= 1;
    }
    return product;
  }

  /**
   * One output word of a round: SubBytes, then MixBytes on the column whose eight bytes the
   * (already shifted) lanes name. Byte j of that column is byte j % 4 (big-endian) of
   * state[lanes[j]], and tmp[index] gets rows 0 to 3 of the mixed column; the odd word of a column
   * is had by naming the lanes of rows 4 to 7 first.
   */
  static void mixLanes(final int[] state, final int[] tmp, final int index, final int... lanes) {
    int word = 0;
    for (int row = 0; row < 4; row++) {
      int value = 0;
      for (int j = 0; j < 8; j++) {
        value ^= SUB_MIX[MIX_ROW[(j - row) & 7]][(state[lanes[j]] >>> (24 - ((j & 3) << 3))) & 0xff];
      }
      word = (word << 8) | value;
    }
    tmp[index] = word;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    final IntBlockDigest clone = (IntBlockDigest) super.clone();
    clone.chainValue = this.chainValue.clone();
    clone.digestWords = this.digestWords.clone();
    return clone;
  }

  /** The initial chaining value is zero but for the digest length in bits in its last word. */
  @Override
  protected void engineReset() {
    super.engineReset();
    CryptoUtils.zeroBlock(this.chainValue);
    CryptoUtils.zeroBlock(this.digestWords);
    this.chainValue[this.chainValue.length - 1] = this.digestLength << 3;
  }
}
