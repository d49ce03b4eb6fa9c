package iaik.security.md;

import iaik.utils.CryptoUtils;

/**
 * Block digest whose compression function is based on ARX (addition,
 * rotation, and XOR) operations on a state of sixteen 32-bit words.
 * 
 * Implementations provide the initial chain value via the constructor.
 */
abstract class ArxBlockDigest
  extends LongBlockDigest
{
  /**
   * The round constants used by the compression function.
   */
  private static final int[] ROUND_CONSTANTS = {
      0x243F6A88, 0x85A308D3, 0x13198A2E, 0x03707344,
      0xA4093822, 0x299F31D0, 0x082EFA98, 0xEC4E6C89,
      0x452821E6, 0x38D01377, 0xBE5466CF, 0x34E90C6C,
      0xC0AC29B7, 0xC97C50DD, 0x3F84D5B5, 0xB5470917
  };

 /**
  * The chain value (eight 32-bit words).
  */
  private int[] hashState;
  
  /**
   * State that is used during calculation.
   */
  private int[] workState; 
  
  /**
   * Final padding block: the padding byte followed by the 64-bit message
   * length.
   */
  private byte[] buffer; 
  
  /**
   * Total number of message bits processed (low and high word).
   */
  private int lengthLow, lengthHigh;
  
  /**
   * Whether the bit counter is mixed into the state during compression.
   */
  private boolean lastBlockPending;

  /**
   * Temporary storage space for the message words.
   */
  private int[] messageWords;
  
  /**
   * The initial hash state, that must be provided via the constructor by an
   * implementation of this abstract class.
   */
  private final int[] initialState; 


  /**
   * Creates a new ArxBlockDigest instance. 
   * 
   * @param digestLength
   *          the length of the digest.
   * @param initialState
   *          the initial state such that the initial H_x value is set in the
   *          internal state of the digest. 
   * @param paddingByte
   *          the byte that starts the final padding.
   */
  public ArxBlockDigest(int digestLength, int[] initialState, byte paddingByte)
  {
    // Blocks are 64 bytes; the base takes the length in bits and in bytes.
    super(digestLength << 3, 64, paddingByte, digestLength);

    this.hashState = new int[8];
    // Nine bytes hold the padding byte followed by the 64-bit bit count at offsets 1 to 8.
    this.buffer = new byte[9]; 
    this.lastBlockPending = true;
    this.workState = new int[16]; 
    this.messageWords = new int[16];
    this.initialState = initialState;
    
    // This runs last because it fills the arrays allocated above.
    this.engineReset();
  }


  /*
   * (non-Javadoc)
   * 
   * @see iaik.security.md.AbstractMessageDigest#pad()
   */
  @Override
  void pad()
  {
    int paddedLength;      // number of padding bytes (0x80, zeros) before "used"
    int i;                 // number of bytes in the current block
    int low, hi;           // current total length of hashed data
    
    // the padding byte is written to the buffer at reset time

    // compute the number of bytes in the current block
    i = (int) ((byteCount % 64) + 64) % 64;
    // set the correct total length fields
    // shift by 3 since length of hashed data is represented in bits
    lengthLow += (i << 3);
    low = lengthLow;
    hi = lengthHigh;
    
    byte[] used = buffer;
    // This is the count of padding bytes that makes the partial block, the padding and the 9-byte
    // trailer end on a block boundary. i = 0 gives 55, i = 55 gives 0 and i = 60 gives 59.
    paddedLength = (128 - i - used.length) % 64;

    // Only i = 55 lands here, where the trailer fills the rest of the block exactly.
    if (paddedLength == 0) {
      // The final padding directly follows the message, so the end marker
      // goes into the first padding byte.
      used = buffer.clone();
      // The flag is set on a copy so that buffer keeps the plain padding byte that engineReset
      // wrote.
      used[0] = (byte) (this.paddingByte | 0x80);
    } else if (paddedLength >= 55) {
      // The padding spills into an extra block without message bits.
      // Reverse all lengths so they stay unchanged.
      this.lengthLow = low - 512;
      // pad with 0x80 and zeros and update
      this.engineUpdate(padBytes, 0, paddedLength);
      // Reached only for i = 0 or i from 56 to 63. By now the padding has completed any block
      // holding message bits, so the last block holds only padding and is compressed without the
      // counter.
      lastBlockPending = false;
    } else {
      // we are able to complete the final block
      // Reverse all lengths so they stay unchanged.
      this.lengthLow = low - 512;
      // pad with 0x80 and zeros and update
      this.engineUpdate(padBytes, 0, paddedLength);
    }

    // write length fields (two words)
    CryptoUtils.spreadIntsToBytes(new int[]{hi, low}, 0, used, 1, 2);
    
    // Reverse all lengths so they stay unchanged.
    low -= 512;
    // processBlock adds 512 before mixing, so subtracting it first makes the final block see
    // exactly the total bit count low.
    this.lengthLow = low;
    this.engineUpdate(used, 0, used.length);
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see iaik.security.md.AbstractMessageDigest#processBlock(byte[], int)
   */
  @Override
  void processBlock(byte[] message, int offset)
  {
    // init 
    CryptoUtils.squashBytesToInts(message, offset, messageWords, 0, messageWords.length);   
    
    // Words 0 to 7 take the chain value and words 8 to 15 take the first eight round constants.
    workState[0] = hashState[0];
    workState[1] = hashState[1];
    workState[2] = hashState[2];
    workState[3] = hashState[3];
    workState[4] = hashState[4];
    workState[5] = hashState[5];
    workState[6] = hashState[6];
    workState[7] = hashState[7];
    workState[8] = ROUND_CONSTANTS[0];
    workState[9] = ROUND_CONSTANTS[1];
    workState[10] = ROUND_CONSTANTS[2];
    workState[11] = ROUND_CONSTANTS[3];
    workState[12] = ROUND_CONSTANTS[4];
    workState[13] = ROUND_CONSTANTS[5];
    workState[14] = ROUND_CONSTANTS[6];
    workState[15] = ROUND_CONSTANTS[7];
    
    // A block carrying message bits advances the counter by 512 and mixes it into words 12 to 15.
    // A padding-only block leaves both untouched.
    if (lastBlockPending) {
      
      // carry into the high word
      if (lengthLow == -512) {
        // lengthLow is -512 (0xFFFFFE00) exactly when adding 512 wraps it to zero.
        lengthHigh++;
      }
      
      lengthLow += 512;
      workState[12] ^= lengthLow;
      workState[13] ^= lengthLow;
      workState[14] ^= lengthHigh;
      workState[15] ^= lengthHigh;
    }

    // do the 14 rounds
    for (int i = 0; i < 16 * 14; i += 16) {

      // Column rounds
      workState[0] += workState[4] + (messageWords[messagePermutation[i]]
          ^ ROUND_CONSTANTS[messagePermutation[i + 1]]);
      // This is a rotation right by 16, and the later steps of each group rotate right by 12, 8
      // and 7.
      workState[12] = (workState[12] ^ workState[0]) << 16
          | (workState[12] ^ workState[0]) >>> 16;
      workState[8] += workState[12];
      workState[4] = (workState[4] ^ workState[8]) << 20
          | (workState[4] ^ workState[8]) >>> 12;
      // Each step pairs word p[k] with constant p[k+1], then word p[k+1] with constant p[k]. Over
      // 14 rounds this reads 224 entries of messagePermutation, and every entry must lie in 0..15.
      workState[0] += workState[4] + (messageWords[messagePermutation[i + 1]]
          ^ ROUND_CONSTANTS[messagePermutation[i]]);
      workState[12] = (workState[12] ^ workState[0]) << 24
          | (workState[12] ^ workState[0]) >>> 8;
      workState[8] += workState[12];
      workState[4] = (workState[4] ^ workState[8]) << 25
          | (workState[4] ^ workState[8]) >>> 7;

      // The column steps touch disjoint words, as do the diagonal steps, so reordering within a
      // group leaves the result unchanged.
      workState[1] += workState[5] + (messageWords[messagePermutation[i + 2]]
          ^ ROUND_CONSTANTS[messagePermutation[i + 3]]);
      workState[13] = (workState[13] ^ workState[1]) << 16
          | (workState[13] ^ workState[1]) >>> 16;
      workState[9] += workState[13];
      workState[5] = (workState[5] ^ workState[9]) << 20
          | (workState[5] ^ workState[9]) >>> 12;
      workState[1] += workState[5] + (messageWords[messagePermutation[i + 3]]
          ^ ROUND_CONSTANTS[messagePermutation[i + 2]]);
      workState[13] = (workState[13] ^ workState[1]) << 24
          | (workState[13] ^ workState[1]) >>> 8;
      workState[9] += workState[13];
      workState[5] = (workState[5] ^ workState[9]) << 25
          | (workState[5] ^ workState[9]) >>> 7;

      workState[2] += workState[6] + (messageWords[messagePermutation[i + 4]]
          ^ ROUND_CONSTANTS[messagePermutation[i + 5]]);
      workState[14] = (workState[14] ^ workState[2]) << 16
          | (workState[14] ^ workState[2]) >>> 16;
      workState[10] += workState[14];
      workState[6] = (workState[6] ^ workState[10]) << 20
          | (workState[6] ^ workState[10]) >>> 12;
      workState[2] += workState[6] + (messageWords[messagePermutation[i + 5]]
          ^ ROUND_CONSTANTS[messagePermutation[i + 4]]);
      workState[14] = (workState[14] ^ workState[2]) << 24
          | (workState[14] ^ workState[2]) >>> 8;
      workState[10] += workState[14];
      workState[6] = (workState[6] ^ workState[10]) << 25
          | (workState[6] ^ workState[10]) >>> 7;

      workState[3] += workState[7] + (messageWords[messagePermutation[i + 6]]
          ^ ROUND_CONSTANTS[messagePermutation[i + 7]]);
      workState[15] = (workState[15] ^ workState[3]) << 16
          | (workState[15] ^ workState[3]) >>> 16;
      workState[11] += workState[15];
      workState[7] = (workState[7] ^ workState[11]) << 20
          | (workState[7] ^ workState[11]) >>> 12;
      workState[3] += workState[7] + (messageWords[messagePermutation[i + 7]]
          ^ ROUND_CONSTANTS[messagePermutation[i + 6]]);
      workState[15] = (workState[15] ^ workState[3]) << 24
          | (workState[15] ^ workState[3]) >>> 8;
      workState[11] += workState[15];
      workState[7] = (workState[7] ^ workState[11]) << 25
          | (workState[7] ^ workState[11]) >>> 7;

      // Diagonal rounds
      workState[3] += workState[4] + (messageWords[messagePermutation[i + 14]]
          ^ ROUND_CONSTANTS[messagePermutation[i + 15]]);
      // The diagonals are (0,5,10,15), (1,6,11,12), (2,7,8,13) and (3,4,9,14), run here from the
      // last one, and they read permutation entries 8 to 15.
      workState[14] = (workState[14] ^ workState[3]) << 16
          | (workState[14] ^ workState[3]) >>> 16;
      workState[9] += workState[14];
      workState[4] = (workState[4] ^ workState[9]) << 20
          | (workState[4] ^ workState[9]) >>> 12;
      workState[3] += workState[4] + (messageWords[messagePermutation[i + 15]]
          ^ ROUND_CONSTANTS[messagePermutation[i + 14]]);
      workState[14] = (workState[14] ^ workState[3]) << 24
          | (workState[14] ^ workState[3]) >>> 8;
      workState[9] += workState[14];
      workState[4] = (workState[4] ^ workState[9]) << 25
          | (workState[4] ^ workState[9]) >>> 7;

      workState[2] += workState[7] + (messageWords[messagePermutation[i + 12]]
          ^ ROUND_CONSTANTS[messagePermutation[i + 13]]);
      workState[13] = (workState[13] ^ workState[2]) << 16
          | (workState[13] ^ workState[2]) >>> 16;
      workState[8] += workState[13];
      workState[7] = (workState[7] ^ workState[8]) << 20
          | (workState[7] ^ workState[8]) >>> 12;
      workState[2] += workState[7] + (messageWords[messagePermutation[i + 13]]
          ^ ROUND_CONSTANTS[messagePermutation[i + 12]]);
      workState[13] = (workState[13] ^ workState[2]) << 24
          | (workState[13] ^ workState[2]) >>> 8;
      workState[8] += workState[13];
      workState[7] = (workState[7] ^ workState[8]) << 25
          | (workState[7] ^ workState[8]) >>> 7;

      workState[1] += workState[6] + (messageWords[messagePermutation[i + 10]]
          ^ ROUND_CONSTANTS[messagePermutation[i + 11]]);
      workState[12] = (workState[12] ^ workState[1]) << 16
          | (workState[12] ^ workState[1]) >>> 16;
      workState[11] += workState[12];
      workState[6] = (workState[6] ^ workState[11]) << 20
          | (workState[6] ^ workState[11]) >>> 12;
      workState[1] += workState[6] + (messageWords[messagePermutation[i + 11]]
          ^ ROUND_CONSTANTS[messagePermutation[i + 10]]);
      workState[12] = (workState[12] ^ workState[1]) << 24
          | (workState[12] ^ workState[1]) >>> 8;
      workState[11] += workState[12];
      workState[6] = (workState[6] ^ workState[11]) << 25
          | (workState[6] ^ workState[11]) >>> 7;

      workState[0] += workState[5] + (messageWords[messagePermutation[i + 8]]
          ^ ROUND_CONSTANTS[messagePermutation[i + 9]]);
      workState[15] = (workState[15] ^ workState[0]) << 16
          | (workState[15] ^ workState[0]) >>> 16;
      workState[10] += workState[15];
      workState[5] = (workState[5] ^ workState[10]) << 20
          | (workState[5] ^ workState[10]) >>> 12;
      workState[0] += workState[5] + (messageWords[messagePermutation[i + 9]]
          ^ ROUND_CONSTANTS[messagePermutation[i + 8]]);
      workState[15] = (workState[15] ^ workState[0]) << 24
          | (workState[15] ^ workState[0]) >>> 8;
      workState[10] += workState[15];
      workState[5] = (workState[5] ^ workState[10]) << 25
          | (workState[5] ^ workState[10]) >>> 7;
    }

    // Feed the work state forward into the chain value.
    hashState[0] ^= workState[0] ^ workState[8];
    // Each chain word absorbs both halves of the work state: h[k] ^= v[k] ^ v[k+8].
    hashState[1] ^= (workState[1] ^ workState[9]);
    hashState[2] ^= (workState[2] ^ workState[10]);
    hashState[3] ^= (workState[3] ^ workState[11]);
    hashState[4] ^= (workState[4] ^ workState[12]);
    hashState[5] ^= (workState[5] ^ workState[13]);
    hashState[6] ^= (workState[6] ^ workState[14]);
    hashState[7] ^= (workState[7] ^ workState[15]);
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.security.md.AbstractMessageDigest#extractBlock(byte[], int)
   */
  @Override
  void extractBlock(byte[] buf, int offset)
  {
    CryptoUtils.spreadIntsToBytes(hashState, 0, buf, offset, digestIntLength);
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.security.md.LongBlockDigest#clone()
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    ArxBlockDigest newDigest = (ArxBlockDigest) super.clone();

    // super.clone shares the arrays, so each mutable one is copied to let the two digests run
    // independently. initialState is only ever read, so it stays shared.
    newDigest.hashState = hashState.clone();
    newDigest.workState = workState.clone();
    newDigest.messageWords = messageWords.clone();
    newDigest.buffer = buffer.clone();
    
    return newDigest;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.security.md.LongBlockDigest#engineReset()
   */
  @Override
  protected void engineReset()
  {
    super.engineReset();
    
    // This restores the chain value. More than 8 words throws here, and fewer leave earlier chain
    // words in place.
    System.arraycopy(initialState, 0, hashState, 0, initialState.length);

    // pad may have cleared this flag, so it is set again for the next message.
    lastBlockPending = true;
    lengthHigh = lengthLow = 0;
    CryptoUtils.zeroBlock(buffer);
    CryptoUtils.zeroBlock(workState);
    CryptoUtils.zeroBlock(messageWords);

    // This is written after zeroBlock, which would otherwise erase it, and pad expects it
    // at offset 0.
    buffer[0] = paddingByte;
  }
}
