package iaik.security.md;

import iaik.utils.CryptoUtils;

/**
 * Internal class implementing the compression and output transformation with the P and Q
 * permutations on a state of 32-bit words.
 */
final class IntStateDigest extends IntBlockDigest {

  /**
   * Some field used frequently by {@link #processBlock(byte[], int)} to temporarily hold data,
   * emulating stack behavior.
   */
  private int[] permuteBufferA, permuteBufferB,
  /** Output of the Q permutation of the message. */
  messageQ,
  /** Input mixing buffer. */
  inputMix;

  /**
   * Create a new digest.
   * 
   * @param digestBits
   *          the size of the digest.
   */
  public IntStateDigest(final int digestBits) {
    super(digestBits, 8);
    this.permuteBufferA = new int[16];
    this.permuteBufferB = new int[16];
    this.messageQ = new int[16];
    this.inputMix = new int[16];
    this.engineReset();
  }

  /**
   * Perform one round of the <code>P</code> permutation: add the round constant to
   * <code>state</code> and mix its lanes into <code>tmp</code>.
   * 
   * @param state
   *          of length 16, the round input; the round constant is added in place.
   * @param tmp
   *          of length 16, receives the round output.
   * @param round
   *          the round constant.
   */
  private static void roundP(final int[] state, final int[] tmp, final int round) {
    state[0] = state[0] ^ round;
    // Even words get the round value plus 0x10000000 per step in the top nibble; odd words are
    // left unchanged.
    state[2] = (state[2] ^ 0x10000000 ^ round);
    state[4] = (state[4] ^ 0x20000000 ^ round);
    state[6] = (state[6] ^ 0x30000000 ^ round);
    state[8] = (state[8] ^ 0x40000000 ^ round);
    state[10] = (state[10] ^ 0x50000000 ^ round);
    state[12] = (state[12] ^ 0x60000000 ^ round);
    state[14] = (state[14] ^ 0x70000000 ^ round);

    mixLanes(state, tmp, 0, 0x0, 0x2, 0x4, 0x6, 0x9, 0xb, 0xd, 0xf);
    mixLanes(state, tmp, 1, 0x9, 0xb, 0xd, 0xf, 0x0, 0x2, 0x4, 0x6);
    mixLanes(state, tmp, 2, 0x2, 0x4, 0x6, 0x8, 0xb, 0xd, 0xf, 0x1);
    mixLanes(state, tmp, 3, 0xb, 0xd, 0xf, 0x1, 0x2, 0x4, 0x6, 0x8);
    mixLanes(state, tmp, 4, 0x4, 0x6, 0x8, 0xa, 0xd, 0xf, 0x1, 0x3);
    mixLanes(state, tmp, 5, 0xd, 0xf, 0x1, 0x3, 0x4, 0x6, 0x8, 0xa);
    mixLanes(state, tmp, 6, 0x6, 0x8, 0xa, 0xc, 0xf, 0x1, 0x3, 0x5);
    mixLanes(state, tmp, 7, 0xf, 0x1, 0x3, 0x5, 0x6, 0x8, 0xa, 0xc);
    mixLanes(state, tmp, 8, 0x8, 0xa, 0xc, 0xe, 0x1, 0x3, 0x5, 0x7);
    mixLanes(state, tmp, 9, 0x1, 0x3, 0x5, 0x7, 0x8, 0xa, 0xc, 0xe);
    mixLanes(state, tmp, 10, 0xa, 0xc, 0xe, 0x0, 0x3, 0x5, 0x7, 0x9);
    mixLanes(state, tmp, 11, 0x3, 0x5, 0x7, 0x9, 0xa, 0xc, 0xe, 0x0);
    mixLanes(state, tmp, 12, 0xc, 0xe, 0x0, 0x2, 0x5, 0x7, 0x9, 0xb);
    mixLanes(state, tmp, 13, 0x5, 0x7, 0x9, 0xb, 0xc, 0xe, 0x0, 0x2);
    mixLanes(state, tmp, 14, 0xe, 0x0, 0x2, 0x4, 0x7, 0x9, 0xb, 0xd);
    mixLanes(state, tmp, 15, 0x7, 0x9, 0xb, 0xd, 0xe, 0x0, 0x2, 0x4);
  }

  /**
   * Perform one round of the <code>Q</code> permutation: add the round constant to
   * <code>state</code> and mix its lanes into <code>tmp</code>.
   * 
   * @param state
   *          of length 16, the round input; the round constant is added in place.
   * @param tmp
   *          of length 16, receives the round output.
   * @param round
   *          the round constant.
   */
  private static void roundQ(final int[] state, final int[] tmp, final int round) {
    // Even words are inverted, odd words take the round value plus 0x10 per step.
    state[0] = state[0] ^ 0xffffffff;
    state[1] = state[1] ^ round;
    state[2] = state[2] ^ 0xffffffff;
    state[3] = (state[3] ^ round ^ 0x10);
    state[4] = state[4] ^ 0xffffffff;
    state[5] = (state[5] ^ round ^ 0x20);
    state[6] = state[6] ^ 0xffffffff;
    state[7] = (state[7] ^ round ^ 0x30);
    state[8] = state[8] ^ 0xffffffff;
    state[9] = (state[9] ^ round ^ 0x40);
    state[10] = state[10] ^ 0xffffffff;
    state[11] = (state[11] ^ round ^ 0x50);
    state[12] = state[12] ^ 0xffffffff;
    state[13] = (state[13] ^ round ^ 0x60);
    state[14] = state[14] ^ 0xffffffff;
    state[15] = (state[15] ^ round ^ 0x70);

    mixLanes(state, tmp, 0, 0x2, 0x6, 0xa, 0xe, 0x1, 0x5, 0x9, 0xd);
    mixLanes(state, tmp, 1, 0x1, 0x5, 0x9, 0xd, 0x2, 0x6, 0xa, 0xe);
    mixLanes(state, tmp, 2, 0x4, 0x8, 0xc, 0x0, 0x3, 0x7, 0xb, 0xf);
    mixLanes(state, tmp, 3, 0x3, 0x7, 0xb, 0xf, 0x4, 0x8, 0xc, 0x0);
    mixLanes(state, tmp, 4, 0x6, 0xa, 0xe, 0x2, 0x5, 0x9, 0xd, 0x1);
    mixLanes(state, tmp, 5, 0x5, 0x9, 0xd, 0x1, 0x6, 0xa, 0xe, 0x2);
    mixLanes(state, tmp, 6, 0x8, 0xc, 0x0, 0x4, 0x7, 0xb, 0xf, 0x3);
    mixLanes(state, tmp, 7, 0x7, 0xb, 0xf, 0x3, 0x8, 0xc, 0x0, 0x4);
    mixLanes(state, tmp, 8, 0xa, 0xe, 0x2, 0x6, 0x9, 0xd, 0x1, 0x5);
    mixLanes(state, tmp, 9, 0x9, 0xd, 0x1, 0x5, 0xa, 0xe, 0x2, 0x6);
    mixLanes(state, tmp, 10, 0xc, 0x0, 0x4, 0x8, 0xb, 0xf, 0x3, 0x7);
    mixLanes(state, tmp, 11, 0xb, 0xf, 0x3, 0x7, 0xc, 0x0, 0x4, 0x8);
    mixLanes(state, tmp, 12, 0xe, 0x2, 0x6, 0xa, 0xd, 0x1, 0x5, 0x9);
    mixLanes(state, tmp, 13, 0xd, 0x1, 0x5, 0x9, 0xe, 0x2, 0x6, 0xa);
    mixLanes(state, tmp, 14, 0x0, 0x4, 0x8, 0xc, 0xf, 0x3, 0x7, 0xb);
    mixLanes(state, tmp, 15, 0xf, 0x3, 0x7, 0xb, 0x0, 0x4, 0x8, 0xc);
  }

  /**
   * Compression: chainValue ^= P(chainValue ^ m) ^ Q(m), each permutation taking ten rounds.
   */
  @Override
  public void processBlock(byte[] source, int offset) {
    // get input block
    CryptoUtils.squashBytesToInts(source, offset, this.permuteBufferB, 0, 16);

    // Must run before the first Q round, because roundQ changes its input in place and
    // permuteBufferB holds the message only until then.
    for (int i = 0; i < 16; i++) {
      this.inputMix[i] = this.chainValue[i] ^ this.permuteBufferB[i];
    }

    // compute message mask for Q branch
    roundQ(this.permuteBufferB, this.permuteBufferA, 0xffffffff);
    // Rounds alternate buffers, since each reads one array and writes the other. Round values
    // count down from 0xffffffff to 0xfffffff6, ten in all, and the last lands in messageQ.
    roundQ(this.permuteBufferA, this.permuteBufferB, 0xfffffffe);
    roundQ(this.permuteBufferB, this.permuteBufferA, 0xfffffffd);
    roundQ(this.permuteBufferA, this.permuteBufferB, 0xfffffffc);
    roundQ(this.permuteBufferB, this.permuteBufferA, 0xfffffffb);
    roundQ(this.permuteBufferA, this.permuteBufferB, 0xfffffffa);
    roundQ(this.permuteBufferB, this.permuteBufferA, 0xfffffff9);
    roundQ(this.permuteBufferA, this.permuteBufferB, 0xfffffff8);
    roundQ(this.permuteBufferB, this.permuteBufferA, 0xfffffff7);
    roundQ(this.permuteBufferA, this.messageQ, 0xfffffff6);

    // adjust input for P branch and compute it
    roundP(this.inputMix, this.permuteBufferA, 0);
    roundP(this.permuteBufferA, this.permuteBufferB, 0x01000000);
    roundP(this.permuteBufferB, this.permuteBufferA, 0x02000000);
    roundP(this.permuteBufferA, this.permuteBufferB, 0x03000000);
    roundP(this.permuteBufferB, this.permuteBufferA, 0x04000000);
    roundP(this.permuteBufferA, this.permuteBufferB, 0x05000000);
    roundP(this.permuteBufferB, this.permuteBufferA, 0x06000000);
    roundP(this.permuteBufferA, this.permuteBufferB, 0x07000000);
    roundP(this.permuteBufferB, this.permuteBufferA, 0x08000000);
    // inputMix has been read by the first P round, so the tenth round can write its result there.
    roundP(this.permuteBufferA, this.inputMix, 0x09000000);

    // compute current chaining value
    for (int i = 0; i < 16; i++) {
      // messageQ and inputMix are fully rewritten for every block before they are read here.
      this.chainValue[i] ^= this.inputMix[i] ^ this.messageQ[i];
    }
  }

  /**
   * Output transformation: chainValue ^= P(chainValue), then only the last digestLength bytes are
   * kept.
   */
  @Override
  public void extractBlock(final byte[] dest, int offset) {
    // roundP changes its input, so P runs on a copy and chainValue stays intact for the XOR below.
    int[] out = new int[this.chainValue.length];
    System.arraycopy(this.chainValue, 0, out, 0, out.length);
    // get digest word values
    roundP(out, this.permuteBufferA, 0x00000000);
    roundP(this.permuteBufferA, this.permuteBufferB, 0x01000000);
    roundP(this.permuteBufferB, this.permuteBufferA, 0x02000000);
    roundP(this.permuteBufferA, this.permuteBufferB, 0x03000000);
    roundP(this.permuteBufferB, this.permuteBufferA, 0x04000000);
    roundP(this.permuteBufferA, this.permuteBufferB, 0x05000000);
    roundP(this.permuteBufferB, this.permuteBufferA, 0x06000000);
    roundP(this.permuteBufferA, this.permuteBufferB, 0x07000000);
    roundP(this.permuteBufferB, this.permuteBufferA, 0x08000000);
    roundP(this.permuteBufferA, out, 0x09000000);
    // This overwrites chainValue, so after extraction it no longer holds the chaining value.
    for (int i = 0; i < 16; i++) {
      this.chainValue[i] ^= out[i];
    }
    // Only the trailing digestWords.length / 4 words are serialized; for a 32-byte digestWords
    // these are words 8 to 15.
    CryptoUtils.spreadIntsToBytes(this.chainValue, this.chainValue.length
        - (this.digestWords.length >>> 2), this.digestWords, 0, this.digestWords.length >>> 2);
    // The last digestLength bytes are taken; with a 32-byte digestWords, a 28-byte digest drops
    // its first 4 bytes.
    System.arraycopy(this.digestWords, this.digestWords.length - this.digestLength, dest, offset,
        this.digestLength);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // The scratch arrays are copied so the clone never writes into this digest's buffers.
    final IntStateDigest clone = (IntStateDigest) super.clone();
    clone.permuteBufferA = this.permuteBufferA.clone();
    clone.permuteBufferB = this.permuteBufferB.clone();
    clone.messageQ = this.messageQ.clone();
    clone.inputMix = this.inputMix.clone();
    return clone;
  }

  @Override
  public void engineReset() {
    // Scratch arrays are zeroed so no data of an earlier message stays in them.
    super.engineReset();
    CryptoUtils.zeroBlock(this.permuteBufferA);
    CryptoUtils.zeroBlock(this.permuteBufferB);
    CryptoUtils.zeroBlock(this.messageQ);
    CryptoUtils.zeroBlock(this.inputMix);
  }

}
