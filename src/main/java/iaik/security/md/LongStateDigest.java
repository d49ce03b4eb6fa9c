/*
 * Compresses 128-byte blocks into an eight-word chaining value of 64-bit words. Each processBlock
 * call loads a 16-word working state from the chaining value and the first eight constants, mixes
 * in a 128-bit block counter while counterPending is set, runs 16 rounds, then XORs both state
 * halves back into the chaining value. pad builds a 17-byte trailer (flag byte plus counter) and
 * chooses how many pad bytes come before it and whether the last block gets the counter.
 * engineReset reloads initValue and the counters, and extractBlock reads leading chaining words,
 * so pad has to run before the output is read.
 */
package iaik.security.md;

import iaik.utils.CryptoUtils;

/**
 * Internal base class for digests working on a state of 64-bit words and 128-byte blocks.
 */
abstract class LongStateDigest extends LongBlockDigest {

  /** The round constants. Round constants are 64 bit long. */
  private static final long[] ROUND_CONSTANTS = {
      0x243f6a8885a308d3L, 0x13198a2e03707344L, 0xa4093822299f31d0L, 0x082efa98ec4e6c89L,
      0x452821e638d01377L, 0xbe5466cf34e90c6cL, 0xc0ac29b7c97c50ddL, 0x3f84d5b5b5470917L,
      0x9216d5d98979fb1bL, 0xd1310ba698dfb5acL, 0x2ffd72dbd01adfb7L, 0xb8e1afed6a267e96L,
      0xba7c9045f12c7f99L, 0x24a19947b3916cf7L, 0x0801f2e2858efc16L, 0x636920d871574e69L };

  /** Internal chaining value. */
  private long[] chainValue;

  /** Final padding block: flag byte followed by the 128 bit counter. */
  private byte[] buffer;

  /** Holds the lower half of the 128 bit block counter. */
  private long bitCountLow;

  /** Holds the high part of the 128 bit block counter. */
  private long bitCountHigh;

  /** Whether the block counter is updated and mixed into the next processed block. */
  private boolean counterPending;

  /** The intermediate internal state */
  private long[] workState;

  /** Buffer for parsed input values. */
  private long[] messageWords;

  /** The initial value for chaining value, given by the Sub implementation. */
  private final long[] initValue;

  /**
   * Create a new digest based on the parameters of the concrete sub-classes and the given initial
   * chaining value.
   * 
   * @param digestBits
   *          the size of the digest in bits.
   * @param initValue
   *          the initial chaining value.
   * @param id
   *          the algorithm ID
   */
  public LongStateDigest(final int digestBits, final long[] initValue, final byte id) {
    // The 128 is the block size in bytes, which matches the 16 message words of 8 bytes that
    // processBlock parses.
    super(digestBits, 128, id, digestBits >> 3);
    this.chainValue = new long[8];
    // 17 bytes: one flag byte, then the 128-bit counter as two 8-byte words.
    this.buffer = new byte[17];
    this.counterPending = true;
    this.workState = new long[16];
    this.messageWords = new long[16];
    // Kept by reference and copied into chainValue on every reset, so it may not hold more than 8
    // words.
    this.initValue = initValue;
    // Called last, once every array exists, because reset copies into chainValue and zeroes the
    // other buffers.
    this.engineReset();
  }

  @Override
  void pad() {
    // Adding 128 before the second modulo keeps the remainder in 0..127 even if byteCount is
    // negative.
    final long offset = (this.byteCount % 128L + 128L) % 128L;
    // Adds the bits of the partial last block, which no processBlock call has counted yet; e.g.
    // offset 5 adds 40.
    this.bitCountLow += (offset << 3);
    final long totalBitsLow = this.bitCountLow, totalBitsHigh = this.bitCountHigh;
    byte[] buf = this.buffer;
    // Pad bytes needed so that data, padding and the 17-byte trailer end on a block boundary. With
    // offset 0..111 this gives 111..0; with offset 112..127 it gives 127..112, which spills into
    // one more block.
    final long avail = ((int) (256 - this.buffer.length - offset)) % 128;
    switch ((int) avail) {
    // Offset 111: the data plus the trailer fill exactly 128 bytes, so no pad bytes go in between.
    case 0:
      // The 0x80 bit goes into a copy, so this.buffer keeps plain paddingByte in its first byte.
      buf = buf.clone();
      buf[0] = (byte) (this.paddingByte | 0x80);
      break;
    default:
      // processBlock adds 1024 before mixing, so subtracting it first makes the block holding the
      // last data bytes be mixed with exactly totalBitsLow.
      this.bitCountLow -= 8 * 128;
      // Offset 0 (avail 111) or offset 112..127: the final block holds only padding and the
      // trailer. Example: offset 120 gives avail 119, where 8 bytes complete the data block, which
      // is mixed with the counter, and 111 stay buffered.
      if (avail >= 111) {
        this.engineUpdate(padBytes, 0, (int) avail);
        // Cleared after the update, so any data block completed inside it still gets its counter,
        // while the final all-padding block gets none.
        this.counterPending = false;
        break;
      }
      // Offset 1..110: the pad bytes and the trailer together complete the block holding the last
      // data bytes.
      this.engineUpdate(padBytes, 0, (int) avail);
    }
    // Writes the high word into bytes 1..8 and the low word into bytes 9..16, leaving the flag
    // byte alone.
    CryptoUtils.spreadLongsToBytes(new long[] { totalBitsHigh, totalBitsLow }, 0, buf, 1, 2);
    // Same offset as above, so a block completed by the trailer is mixed with totalBitsLow while the counter
    // is still pending.
    this.bitCountLow = totalBitsLow - 8 * 128;
    this.engineUpdate(buf, 0, buf.length);
  }

  @Override
  void processBlock(final byte[] source, int offset) {
    // entry conditions: this.chainValue holds current chaining value

    // get input block
    CryptoUtils.squashBytesToLongs(source, offset, this.messageWords, 0, this.messageWords.length);

    // initialize the working state from the chaining value and the constants
    this.workState[0] = this.chainValue[0];
    this.workState[1] = this.chainValue[1];
    this.workState[2] = this.chainValue[2];
    this.workState[3] = this.chainValue[3];
    this.workState[4] = this.chainValue[4];
    this.workState[5] = this.chainValue[5];
    this.workState[6] = this.chainValue[6];
    this.workState[7] = this.chainValue[7];
    this.workState[8] = ROUND_CONSTANTS[0];
    this.workState[9] = ROUND_CONSTANTS[1];
    this.workState[10] = ROUND_CONSTANTS[2];
    this.workState[11] = ROUND_CONSTANTS[3];
    this.workState[12] = ROUND_CONSTANTS[4];
    this.workState[13] = ROUND_CONSTANTS[5];
    this.workState[14] = ROUND_CONSTANTS[6];
    this.workState[15] = ROUND_CONSTANTS[7];

    // update the block counter and mix it into the state

    if (this.counterPending) {
      // Low counts in steps of 1024 bits, one per block, so moving from -1024 (2^64 - 1024
      // unsigned) to 0 is the wraparound that carries into the high word.
      if (this.bitCountLow == -1024L) {
        this.bitCountHigh++;
      }
      this.bitCountLow += 1024;
      // Low goes into words 12 and 13 and high into words 14 and 15. Before the first block both
      // are 0, so the first block mixes low = 1024, high = 0.
      this.workState[12] ^= this.bitCountLow;
      this.workState[13] ^= this.bitCountLow;
      this.workState[14] ^= this.bitCountHigh;
      this.workState[15] ^= this.bitCountHigh;
    }

    // 16 rounds, each reading 16 entries of messagePermutation. In each step pair, two entries pick a
    // message word and a constant, and the roles swap for the second half.
    for (int p = 0; p < 16 * 16; p += 16) {
      // Each step changes a, d, c, b of one quadruple, rotating left by 32, 39, 48 and 53 bits.
      // Each messagePermutation entry indexes both messageWords and ROUND_CONSTANTS, so every
      // entry has to be in 0..15.
      this.workState[0] += this.workState[4]
          + (this.messageWords[messagePermutation[p]] ^ ROUND_CONSTANTS[messagePermutation[p + 1]]);
      this.workState[12] = ((this.workState[12] ^ this.workState[0]) << 32)
          | ((this.workState[12] ^ this.workState[0]) >>> 32);
      this.workState[8] += this.workState[12];
      this.workState[4] = ((this.workState[4] ^ this.workState[8]) << 39)
          | ((this.workState[4] ^ this.workState[8]) >>> 25);
      this.workState[0] += this.workState[4]
          + (this.messageWords[messagePermutation[p + 1]] ^ ROUND_CONSTANTS[messagePermutation[p]]);
      this.workState[12] = ((this.workState[12] ^ this.workState[0]) << 48)
          | ((this.workState[12] ^ this.workState[0]) >>> 16);
      this.workState[8] += this.workState[12];
      this.workState[4] = ((this.workState[4] ^ this.workState[8]) << 53)
          | ((this.workState[4] ^ this.workState[8]) >>> 11);
      this.workState[1] += this.workState[5]
          + (this.messageWords[messagePermutation[p + 2]] ^ ROUND_CONSTANTS[messagePermutation[p + 3]]);
      this.workState[13] = ((this.workState[13] ^ this.workState[1]) << 32)
          | ((this.workState[13] ^ this.workState[1]) >>> 32);
      this.workState[9] += this.workState[13];
      this.workState[5] = ((this.workState[5] ^ this.workState[9]) << 39)
          | ((this.workState[5] ^ this.workState[9]) >>> 25);
      this.workState[1] += this.workState[5]
          + (this.messageWords[messagePermutation[p + 3]] ^ ROUND_CONSTANTS[messagePermutation[p + 2]]);
      this.workState[13] = ((this.workState[13] ^ this.workState[1]) << 48)
          | ((this.workState[13] ^ this.workState[1]) >>> 16);
      this.workState[9] += this.workState[13];
      this.workState[5] = ((this.workState[5] ^ this.workState[9]) << 53)
          | ((this.workState[5] ^ this.workState[9]) >>> 11);
      this.workState[2] += this.workState[6]
          + (this.messageWords[messagePermutation[p + 4]] ^ ROUND_CONSTANTS[messagePermutation[p + 5]]);
      this.workState[14] = ((this.workState[14] ^ this.workState[2]) << 32)
          | ((this.workState[14] ^ this.workState[2]) >>> 32);
      this.workState[10] += this.workState[14];
      this.workState[6] = ((this.workState[6] ^ this.workState[10]) << 39)
          | ((this.workState[6] ^ this.workState[10]) >>> 25);
      this.workState[2] += this.workState[6]
          + (this.messageWords[messagePermutation[p + 5]] ^ ROUND_CONSTANTS[messagePermutation[p + 4]]);
      this.workState[14] = ((this.workState[14] ^ this.workState[2]) << 48)
          | ((this.workState[14] ^ this.workState[2]) >>> 16);
      this.workState[10] += this.workState[14];
      this.workState[6] = ((this.workState[6] ^ this.workState[10]) << 53)
          | ((this.workState[6] ^ this.workState[10]) >>> 11);
      this.workState[3] += this.workState[7]
          + (this.messageWords[messagePermutation[p + 6]] ^ ROUND_CONSTANTS[messagePermutation[p + 7]]);
      this.workState[15] = ((this.workState[15] ^ this.workState[3]) << 32)
          | ((this.workState[15] ^ this.workState[3]) >>> 32);
      this.workState[11] += this.workState[15];
      this.workState[7] = ((this.workState[7] ^ this.workState[11]) << 39)
          | ((this.workState[7] ^ this.workState[11]) >>> 25);
      this.workState[3] += this.workState[7]
          + (this.messageWords[messagePermutation[p + 7]] ^ ROUND_CONSTANTS[messagePermutation[p + 6]]);
      this.workState[15] = ((this.workState[15] ^ this.workState[3]) << 48)
          | ((this.workState[15] ^ this.workState[3]) >>> 16);
      this.workState[11] += this.workState[15];
      this.workState[7] = ((this.workState[7] ^ this.workState[11]) << 53)
          | ((this.workState[7] ^ this.workState[11]) >>> 11);
      // Diagonal steps work on (3,4,9,14), (2,7,8,13), (0,5,10,15) and (1,6,11,12). These sets
      // share no words, so the steps give the same result in any order, even though they read
      // entries 14, 12, 8, 10 out of order.
      this.workState[3] += this.workState[4]
          + (this.messageWords[messagePermutation[p + 14]] ^ ROUND_CONSTANTS[messagePermutation[p + 15]]);
      this.workState[14] = ((this.workState[14] ^ this.workState[3]) << 32)
          | ((this.workState[14] ^ this.workState[3]) >>> 32);
      this.workState[9] += this.workState[14];
      this.workState[4] = ((this.workState[4] ^ this.workState[9]) << 39)
          | ((this.workState[4] ^ this.workState[9]) >>> 25);
      this.workState[3] += this.workState[4]
          + (this.messageWords[messagePermutation[p + 15]] ^ ROUND_CONSTANTS[messagePermutation[p + 14]]);
      this.workState[14] = ((this.workState[14] ^ this.workState[3]) << 48)
          | ((this.workState[14] ^ this.workState[3]) >>> 16);
      this.workState[9] += this.workState[14];
      this.workState[4] = ((this.workState[4] ^ this.workState[9]) << 53)
          | ((this.workState[4] ^ this.workState[9]) >>> 11);
      this.workState[2] += this.workState[7]
          + (this.messageWords[messagePermutation[p + 12]] ^ ROUND_CONSTANTS[messagePermutation[p + 13]]);
      this.workState[13] = ((this.workState[13] ^ this.workState[2]) << 32)
          | ((this.workState[13] ^ this.workState[2]) >>> 32);
      this.workState[8] += this.workState[13];
      this.workState[7] = ((this.workState[7] ^ this.workState[8]) << 39)
          | ((this.workState[7] ^ this.workState[8]) >>> 25);
      this.workState[2] += this.workState[7]
          + (this.messageWords[messagePermutation[p + 13]] ^ ROUND_CONSTANTS[messagePermutation[p + 12]]);
      this.workState[13] = ((this.workState[13] ^ this.workState[2]) << 48)
          | ((this.workState[13] ^ this.workState[2]) >>> 16);
      this.workState[8] += this.workState[13];
      this.workState[7] = ((this.workState[7] ^ this.workState[8]) << 53)
          | ((this.workState[7] ^ this.workState[8]) >>> 11);
      this.workState[0] += this.workState[5]
          + (this.messageWords[messagePermutation[p + 8]] ^ ROUND_CONSTANTS[messagePermutation[p + 9]]);
      this.workState[15] = ((this.workState[15] ^ this.workState[0]) << 32)
          | ((this.workState[15] ^ this.workState[0]) >>> 32);
      this.workState[10] += this.workState[15];
      this.workState[5] = ((this.workState[5] ^ this.workState[10]) << 39)
          | ((this.workState[5] ^ this.workState[10]) >>> 25);
      this.workState[0] += this.workState[5]
          + (this.messageWords[messagePermutation[p + 9]] ^ ROUND_CONSTANTS[messagePermutation[p + 8]]);
      this.workState[15] = ((this.workState[15] ^ this.workState[0]) << 48)
          | ((this.workState[15] ^ this.workState[0]) >>> 16);
      this.workState[10] += this.workState[15];
      this.workState[5] = ((this.workState[5] ^ this.workState[10]) << 53)
          | ((this.workState[5] ^ this.workState[10]) >>> 11);
      this.workState[1] += this.workState[6]
          + (this.messageWords[messagePermutation[p + 10]] ^ ROUND_CONSTANTS[messagePermutation[p + 11]]);
      this.workState[12] = ((this.workState[12] ^ this.workState[1]) << 32)
          | ((this.workState[12] ^ this.workState[1]) >>> 32);
      this.workState[11] += this.workState[12];
      this.workState[6] = ((this.workState[6] ^ this.workState[11]) << 39)
          | ((this.workState[6] ^ this.workState[11]) >>> 25);
      this.workState[1] += this.workState[6]
          + (this.messageWords[messagePermutation[p + 11]] ^ ROUND_CONSTANTS[messagePermutation[p + 10]]);
      this.workState[12] = ((this.workState[12] ^ this.workState[1]) << 48)
          | ((this.workState[12] ^ this.workState[1]) >>> 16);
      this.workState[11] += this.workState[12];
      this.workState[6] = ((this.workState[6] ^ this.workState[11]) << 53)
          | ((this.workState[6] ^ this.workState[11]) >>> 11);
    }

    // Feed-forward: each chaining word absorbs its state word and the word eight positions later.
    this.chainValue[0] ^= this.workState[0] ^ this.workState[8];
    this.chainValue[1] ^= this.workState[1] ^ this.workState[9];
    this.chainValue[2] ^= this.workState[2] ^ this.workState[10];
    this.chainValue[3] ^= this.workState[3] ^ this.workState[11];
    this.chainValue[4] ^= this.workState[4] ^ this.workState[12];
    this.chainValue[5] ^= this.workState[5] ^ this.workState[13];
    this.chainValue[6] ^= this.workState[6] ^ this.workState[14];
    this.chainValue[7] ^= this.workState[7] ^ this.workState[15];
  }

  @Override
  void extractBlock(final byte[] out, int offset) {
    // Writes the first digestLength >>> 3 chaining words; e.g. a digestLength of 32 gives words
    // 0..3.
    CryptoUtils.spreadLongsToBytes(this.chainValue, 0, out, offset, this.digestLength >>> 3);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Each array gets its own copy, so updating one object leaves the other's chaining value and
    // trailer unchanged. initValue stays shared because it is only ever read.
    final LongStateDigest clone = (LongStateDigest) super.clone();
    clone.chainValue = this.chainValue.clone();
    clone.workState = this.workState.clone();
    clone.messageWords = this.messageWords.clone();
    clone.buffer = this.buffer.clone();
    return clone;
  }

  @Override
  protected void engineReset() {
    super.engineReset();
    System.arraycopy(this.initValue, 0, this.chainValue, 0, this.initValue.length);
    // Set again because pad may have cleared it for its final block.
    this.counterPending = true;
    this.bitCountHigh = 0;
    this.bitCountLow = 0;
    // buffer is zeroed as a whole, which removes any counter bytes pad wrote into it.
    CryptoUtils.zeroBlock(this.buffer);
    CryptoUtils.zeroBlock(this.workState);
    CryptoUtils.zeroBlock(this.messageWords);
    // Restored after zeroing, since pad writes this buffer as the trailer and expects paddingByte
    // in its first byte.
    this.buffer[0] = this.paddingByte;
  }

}
