/*
 * Hashes data by running a fixed permutation over a 1024-bit state held in sixteen long fields,
 * with SpongeDigest calling the overridden block methods. processBlock converts each 64-byte block
 * into eight longs, XORs them into lanes 0–7, runs permute, then XORs the same eight words into
 * lanes 8–15. permute runs 42 rounds in six groups of seven; each round is a constant-driven
 * bitsliced S-box, an XOR mixing layer and a bit swap at distance 1, 2, 4, 8, 16 or 32 in lanes 2,
 * 6, 10, 14 and their odd partners, with the seventh round exchanging paired longs instead.
 * extractBlock copies the trailing digestLength bytes of the last lanes, and engineReset reloads
 * the state given to the constructor.
 */
package iaik.security.md;

import iaik.utils.CryptoUtils;

/**
 * Bitsliced permutation engine working on a state of sixteen 64-bit lanes. Each 512-bit block is XORed into the
 * first half of the state before the permutation and into the second half after it.
 */
final class KeccakDigest extends SpongeDigest {

    /** round constants. */
    private static final long[] ROUND_CONSTANTS;

    static {
        // 168 entries equal 42 rounds times four constants per round, two for the even half and
        // two for the odd half; the loop in permute reads exactly indices 0 to 167.
        ROUND_CONSTANTS = new long[168];
        CryptoUtils.squashBytesToLongsLE(SpongeDigest.roundConstantBytes, 0, ROUND_CONSTANTS, 0, ROUND_CONSTANTS.length);
    }

    /**
     * The state is held in sixteen separate fields rather than an array; even lanes and odd lanes
     * are never mixed within a round, so each pair (lane 2k, lane 2k+1) acts as one wide word
     * split across two longs.
     */
    private long lane0, lane1, lane2, lane3, lane4, lane5, lane6, lane7, lane8, lane9, lane10, lane11, lane12, lane13,
            lane14, lane15;
    /**
     * Set once in the constructor and only read afterwards, by engineReset, so a clone may share
     * it.
     */
    private final long[] initialState = new long[16];

    /**
     * blockWords holds the eight longs of the current 64-byte block between the two XOR passes of
     * processBlock; squeezeWords is only used as the two-word scratch array handed to permute.
     */
    private long[] blockWords, squeezeWords;
    /**
     * Holds the serialized tail of the state during extractBlock; its length is always a multiple
     * of 8.
     */
    private byte[] outputBuffer;

    /**
     * Creates the engine with the given sizes and initial state.
     *
     * @param blockSize
     *            passed to the superclass; also determines the length of the output buffer in bytes.
     * @param digestSize
     *            passed to the superclass.
     * @param initBytes
     *            the initial state.
     */
    public KeccakDigest(int blockSize, int digestSize, byte[] initBytes) {
        super(blockSize, digestSize);
        // Converts initBytes into the sixteen longs that engineReset copies into the lanes on
        // every reset.
        CryptoUtils.squashBytesToLongsLE(initBytes, 0, initialState, 0, initialState.length);
        blockWords = new long[8];
        squeezeWords = new long[2];
        // Parses as ((blockSize + 7) >>> 3) << 3, rounding up to a whole number of longs:
        // blockSize 64 gives 64, blockSize 60 gives (67 >>> 3) << 3 = 64.
        outputBuffer = new byte[blockSize + 7 >>> 3 << 3];
        // Must come after the three arrays are allocated, because engineReset zeroes them and
        // loads the lanes from initialState.
        engineReset();
    }

    /**
     * Exchanges every even bit with the odd bit above it; used for the distance-1 bit permutation
     * in round 0 of each group.
     */
    private static long swapAdjacentBits(long l) {
        // The unsigned shift keeps the top bit from spreading; for example 0x1 becomes 0x2 and 0xA
        // (1010) becomes 0x5 (0101).
        return (l & 0xaaaaaaaaaaaaaaaaL) >>> 1 | (0x5555555555555555L & l) << 1;
    }

    /**
     * The permutation: 42 rounds, processed as six groups of seven.
     *
     * @param scratch
     *            temporary storage of two words used during the rounds.
     */
    private void permute(long[] scratch) {
        long c1;
        long c2;
        long tmp;

        // idx steps by 28 through 0, 28, 56, 84, 112 and 140, so six passes of seven rounds each
        // consume all 168 constants, four per round.
        for (int idx = 0; idx < 168; idx += 28) {
            /*
             * round 0, even lanes
             */
            c1 = ROUND_CONSTANTS[idx];
            // In round r of a group the even half uses constants idx+4r and idx+4r+2, the odd half
            // idx+4r+1 and idx+4r+3; with idx 56, round 0 here reads entries 56 and 58.
            c2 = ROUND_CONSTANTS[idx + 2];

            // S-box layer
            lane12 ^= 0xffffffffffffffffL;
            // The S-box runs in parallel on two groups of four lanes, (0, 4, 8, 12) with c1 and
            // (2, 6, 10, 14) with c2; complementing lanes 12 and 14 first is part of its formula.
            lane14 ^= 0xffffffffffffffffL;
            // The round constant enters bit by bit through the AND with c1 and c2, so each bit
            // position of the constant changes that position's S-box result.
            lane0 ^= ~lane8 & c1;
            lane2 ^= ~lane10 & c2;
            // scratch[0] and scratch[1] carry an intermediate value for the first and second lane
            // group; both are read again in the last two steps, so they must not be overwritten in
            // between.
            scratch[0] = c1 ^ lane0 & lane4;
            scratch[1] = c2 ^ lane2 & lane6;
            // Every step reads lanes already updated by earlier steps, so the order of these
            // assignments is part of the S-box and cannot be rearranged.
            lane0 ^= lane8 & lane12;
            lane2 ^= lane10 & lane14;
            lane12 ^= ~lane4 & lane8;
            lane14 ^= ~lane6 & lane10;
            lane4 ^= lane0 & lane8;
            lane6 ^= lane2 & lane10;
            lane8 ^= ~lane12 & lane0;
            lane10 ^= ~lane14 & lane2;
            lane0 ^= lane4 | lane12;
            lane2 ^= lane6 | lane14;
            lane12 ^= lane4 & lane8;
            lane14 ^= lane6 & lane10;
            lane4 ^= scratch[0] & lane0;
            lane6 ^= scratch[1] & lane2;
            lane8 ^= scratch[0];
            lane10 ^= scratch[1];

            // linear layer
            lane2 ^= lane4;
            // The first four lines fold the group (0, 4, 8, 12) into the group (2, 6, 10, 14), and
            // the last four fold the updated second group back; the order matters because each
            // line reads values changed just before.
            lane6 ^= lane8;
            lane10 ^= lane12 ^ lane0;
            lane14 ^= lane0;
            lane0 ^= lane6;
            lane4 ^= lane10;
            lane8 ^= lane14 ^ lane2;
            lane12 ^= lane2;

            // bit permutation
            lane2 = swapAdjacentBits(lane2);
            // Only the second group is bit-permuted; lanes 0, 4, 8 and 12 stay in place, so the
            // mixing layer of the next round pairs bits at new positions.
            lane6 = swapAdjacentBits(lane6);
            lane10 = swapAdjacentBits(lane10);
            lane14 = swapAdjacentBits(lane14);

            /*
             * round 0, odd lanes
             */
            c1 = ROUND_CONSTANTS[idx + 1];
            c2 = ROUND_CONSTANTS[idx + 3];

            // S-box layer
            lane13 ^= 0xffffffffffffffffL;
            // The odd half repeats the even half exactly on lanes 1, 3, …, 15 with the odd-indexed
            // constants; the two halves share no lanes, so their results do not depend on each
            // other within a round.
            lane15 ^= 0xffffffffffffffffL;
            lane1 ^= ~lane9 & c1;
            lane3 ^= ~lane11 & c2;
            scratch[0] = c1 ^ lane1 & lane5;
            scratch[1] = c2 ^ lane3 & lane7;
            lane1 ^= lane9 & lane13;
            lane3 ^= lane11 & lane15;
            lane13 ^= ~lane5 & lane9;
            lane15 ^= ~lane7 & lane11;
            lane5 ^= lane1 & lane9;
            lane7 ^= lane3 & lane11;
            lane9 ^= ~lane13 & lane1;
            lane11 ^= ~lane15 & lane3;
            lane1 ^= lane5 | lane13;
            lane3 ^= lane7 | lane15;
            lane13 ^= lane5 & lane9;
            lane15 ^= lane7 & lane11;
            lane5 ^= scratch[0] & lane1;
            lane7 ^= scratch[1] & lane3;
            lane9 ^= scratch[0];
            lane11 ^= scratch[1];

            // linear layer
            lane3 ^= lane5;
            lane7 ^= lane9;
            lane11 ^= lane13 ^ lane1;
            lane15 ^= lane1;
            lane1 ^= lane7;
            lane5 ^= lane11;
            lane9 ^= lane15 ^ lane3;
            lane13 ^= lane3;

            // bit permutation
            lane3 = swapAdjacentBits(lane3);
            lane7 = swapAdjacentBits(lane7);
            lane11 = swapAdjacentBits(lane11);
            lane15 = swapAdjacentBits(lane15);

            /*
             * round 1, even lanes
             */
            c1 = ROUND_CONSTANTS[idx + 4];
            c2 = ROUND_CONSTANTS[idx + 6];

            // S-box layer
            lane12 ^= 0xffffffffffffffffL;
            lane14 ^= 0xffffffffffffffffL;
            lane0 ^= ~lane8 & c1;
            lane2 ^= ~lane10 & c2;
            scratch[0] = c1 ^ lane0 & lane4;
            scratch[1] = c2 ^ lane2 & lane6;
            lane0 ^= lane8 & lane12;
            lane2 ^= lane10 & lane14;
            lane12 ^= ~lane4 & lane8;
            lane14 ^= ~lane6 & lane10;
            lane4 ^= lane0 & lane8;
            lane6 ^= lane2 & lane10;
            lane8 ^= ~lane12 & lane0;
            lane10 ^= ~lane14 & lane2;
            lane0 ^= lane4 | lane12;
            lane2 ^= lane6 | lane14;
            lane12 ^= lane4 & lane8;
            lane14 ^= lane6 & lane10;
            lane4 ^= scratch[0] & lane0;
            lane6 ^= scratch[1] & lane2;
            lane8 ^= scratch[0];
            lane10 ^= scratch[1];

            // linear layer
            lane2 ^= lane4;
            lane6 ^= lane8;
            lane10 ^= lane12 ^ lane0;
            lane14 ^= lane0;
            lane0 ^= lane6;
            lane4 ^= lane10;
            lane8 ^= lane14 ^ lane2;
            lane12 ^= lane2;

            // bit permutation
            lane2 = swapBitPairs(lane2);
            // Round 1 uses distance 2: the pattern of rounds 0 to 5 doubles the swap distance each
            // round, and round 6 ends with the distance-64 exchange of paired longs.
            lane6 = swapBitPairs(lane6);
            lane10 = swapBitPairs(lane10);
            lane14 = swapBitPairs(lane14);

            /*
             * round 1, odd lanes
             */
            c1 = ROUND_CONSTANTS[idx + 5];
            c2 = ROUND_CONSTANTS[idx + 7];

            // S-box layer
            lane13 ^= 0xffffffffffffffffL;
            lane15 ^= 0xffffffffffffffffL;
            lane1 ^= ~lane9 & c1;
            lane3 ^= ~lane11 & c2;
            scratch[0] = c1 ^ lane1 & lane5;
            scratch[1] = c2 ^ lane3 & lane7;
            lane1 ^= lane9 & lane13;
            lane3 ^= lane11 & lane15;
            lane13 ^= ~lane5 & lane9;
            lane15 ^= ~lane7 & lane11;
            lane5 ^= lane1 & lane9;
            lane7 ^= lane3 & lane11;
            lane9 ^= ~lane13 & lane1;
            lane11 ^= ~lane15 & lane3;
            lane1 ^= lane5 | lane13;
            lane3 ^= lane7 | lane15;
            lane13 ^= lane5 & lane9;
            lane15 ^= lane7 & lane11;
            lane5 ^= scratch[0] & lane1;
            lane7 ^= scratch[1] & lane3;
            lane9 ^= scratch[0];
            lane11 ^= scratch[1];

            // linear layer
            lane3 ^= lane5;
            lane7 ^= lane9;
            lane11 ^= lane13 ^ lane1;
            lane15 ^= lane1;
            lane1 ^= lane7;
            lane5 ^= lane11;
            lane9 ^= lane15 ^ lane3;
            lane13 ^= lane3;

            // bit permutation
            lane3 = swapBitPairs(lane3);
            lane7 = swapBitPairs(lane7);
            lane11 = swapBitPairs(lane11);
            lane15 = swapBitPairs(lane15);

            /*
             * round 2, even lanes
             */
            c1 = ROUND_CONSTANTS[idx + 8];
            c2 = ROUND_CONSTANTS[idx + 10];

            // S-box layer
            lane12 ^= 0xffffffffffffffffL;
            lane14 ^= 0xffffffffffffffffL;
            lane0 ^= ~lane8 & c1;
            lane2 ^= ~lane10 & c2;
            scratch[0] = c1 ^ lane0 & lane4;
            scratch[1] = c2 ^ lane2 & lane6;
            lane0 ^= lane8 & lane12;
            lane2 ^= lane10 & lane14;
            lane12 ^= ~lane4 & lane8;
            lane14 ^= ~lane6 & lane10;
            lane4 ^= lane0 & lane8;
            lane6 ^= lane2 & lane10;
            lane8 ^= ~lane12 & lane0;
            lane10 ^= ~lane14 & lane2;
            lane0 ^= lane4 | lane12;
            lane2 ^= lane6 | lane14;
            lane12 ^= lane4 & lane8;
            lane14 ^= lane6 & lane10;
            lane4 ^= scratch[0] & lane0;
            lane6 ^= scratch[1] & lane2;
            lane8 ^= scratch[0];
            lane10 ^= scratch[1];

            // linear layer
            lane2 ^= lane4;
            lane6 ^= lane8;
            lane10 ^= lane12 ^ lane0;
            lane14 ^= lane0;
            lane0 ^= lane6;
            lane4 ^= lane10;
            lane8 ^= lane14 ^ lane2;
            lane12 ^= lane2;

            // bit permutation
            lane2 = swapNibbles(lane2);
            // Round 2, distance 4: every nibble changes place with its neighbour.
            lane6 = swapNibbles(lane6);
            lane10 = swapNibbles(lane10);
            lane14 = swapNibbles(lane14);

            /*
             * round 2, odd lanes
             */
            c1 = ROUND_CONSTANTS[idx + 9];
            c2 = ROUND_CONSTANTS[idx + 11];

            // S-box layer
            lane13 ^= 0xffffffffffffffffL;
            lane15 ^= 0xffffffffffffffffL;
            lane1 ^= ~lane9 & c1;
            lane3 ^= ~lane11 & c2;
            scratch[0] = c1 ^ lane1 & lane5;
            scratch[1] = c2 ^ lane3 & lane7;
            lane1 ^= lane9 & lane13;
            lane3 ^= lane11 & lane15;
            lane13 ^= ~lane5 & lane9;
            lane15 ^= ~lane7 & lane11;
            lane5 ^= lane1 & lane9;
            lane7 ^= lane3 & lane11;
            lane9 ^= ~lane13 & lane1;
            lane11 ^= ~lane15 & lane3;
            lane1 ^= lane5 | lane13;
            lane3 ^= lane7 | lane15;
            lane13 ^= lane5 & lane9;
            lane15 ^= lane7 & lane11;
            lane5 ^= scratch[0] & lane1;
            lane7 ^= scratch[1] & lane3;
            lane9 ^= scratch[0];
            lane11 ^= scratch[1];

            // linear layer
            lane3 ^= lane5;
            lane7 ^= lane9;
            lane11 ^= lane13 ^ lane1;
            lane15 ^= lane1;
            lane1 ^= lane7;
            lane5 ^= lane11;
            lane9 ^= lane15 ^ lane3;
            lane13 ^= lane3;

            // bit permutation
            lane3 = swapNibbles(lane3);
            lane7 = swapNibbles(lane7);
            lane11 = swapNibbles(lane11);
            lane15 = swapNibbles(lane15);

            /*
             * round 3, even lanes
             */
            c1 = ROUND_CONSTANTS[idx + 12];
            c2 = ROUND_CONSTANTS[idx + 14];

            // S-box layer
            lane12 ^= 0xffffffffffffffffL;
            lane14 ^= 0xffffffffffffffffL;
            lane0 ^= ~lane8 & c1;
            lane2 ^= ~lane10 & c2;
            scratch[0] = c1 ^ lane0 & lane4;
            scratch[1] = c2 ^ lane2 & lane6;
            lane0 ^= lane8 & lane12;
            lane2 ^= lane10 & lane14;
            lane12 ^= ~lane4 & lane8;
            lane14 ^= ~lane6 & lane10;
            lane4 ^= lane0 & lane8;
            lane6 ^= lane2 & lane10;
            lane8 ^= ~lane12 & lane0;
            lane10 ^= ~lane14 & lane2;
            lane0 ^= lane4 | lane12;
            lane2 ^= lane6 | lane14;
            lane12 ^= lane4 & lane8;
            lane14 ^= lane6 & lane10;
            lane4 ^= scratch[0] & lane0;
            lane6 ^= scratch[1] & lane2;
            lane8 ^= scratch[0];
            lane10 ^= scratch[1];

            // linear layer
            lane2 ^= lane4;
            lane6 ^= lane8;
            lane10 ^= lane12 ^ lane0;
            lane14 ^= lane0;
            lane0 ^= lane6;
            lane4 ^= lane10;
            lane8 ^= lane14 ^ lane2;
            lane12 ^= lane2;

            // bit permutation
            lane2 = swapBytesInShort(lane2);
            // Round 3, distance 8: adjacent bytes are exchanged.
            lane6 = swapBytesInShort(lane6);
            lane10 = swapBytesInShort(lane10);
            lane14 = swapBytesInShort(lane14);

            /*
             * round 3, odd lanes
             */
            c1 = ROUND_CONSTANTS[idx + 13];
            c2 = ROUND_CONSTANTS[idx + 15];

            // S-box layer
            lane13 ^= 0xffffffffffffffffL;
            lane15 ^= 0xffffffffffffffffL;
            lane1 ^= ~lane9 & c1;
            lane3 ^= ~lane11 & c2;
            scratch[0] = c1 ^ lane1 & lane5;
            scratch[1] = c2 ^ lane3 & lane7;
            lane1 ^= lane9 & lane13;
            lane3 ^= lane11 & lane15;
            lane13 ^= ~lane5 & lane9;
            lane15 ^= ~lane7 & lane11;
            lane5 ^= lane1 & lane9;
            lane7 ^= lane3 & lane11;
            lane9 ^= ~lane13 & lane1;
            lane11 ^= ~lane15 & lane3;
            lane1 ^= lane5 | lane13;
            lane3 ^= lane7 | lane15;
            lane13 ^= lane5 & lane9;
            lane15 ^= lane7 & lane11;
            lane5 ^= scratch[0] & lane1;
            lane7 ^= scratch[1] & lane3;
            lane9 ^= scratch[0];
            lane11 ^= scratch[1];

            // linear layer
            lane3 ^= lane5;
            lane7 ^= lane9;
            lane11 ^= lane13 ^ lane1;
            lane15 ^= lane1;
            lane1 ^= lane7;
            lane5 ^= lane11;
            lane9 ^= lane15 ^ lane3;
            lane13 ^= lane3;

            // bit permutation
            lane3 = swapBytesInShort(lane3);
            lane7 = swapBytesInShort(lane7);
            lane11 = swapBytesInShort(lane11);
            lane15 = swapBytesInShort(lane15);

            /*
             * round 4, even lanes
             */
            c1 = ROUND_CONSTANTS[idx + 16];
            c2 = ROUND_CONSTANTS[idx + 18];

            // S-box layer
            lane12 ^= 0xffffffffffffffffL;
            lane14 ^= 0xffffffffffffffffL;
            lane0 ^= ~lane8 & c1;
            lane2 ^= ~lane10 & c2;
            scratch[0] = c1 ^ lane0 & lane4;
            scratch[1] = c2 ^ lane2 & lane6;
            lane0 ^= lane8 & lane12;
            lane2 ^= lane10 & lane14;
            lane12 ^= ~lane4 & lane8;
            lane14 ^= ~lane6 & lane10;
            lane4 ^= lane0 & lane8;
            lane6 ^= lane2 & lane10;
            lane8 ^= ~lane12 & lane0;
            lane10 ^= ~lane14 & lane2;
            lane0 ^= lane4 | lane12;
            lane2 ^= lane6 | lane14;
            lane12 ^= lane4 & lane8;
            lane14 ^= lane6 & lane10;
            lane4 ^= scratch[0] & lane0;
            lane6 ^= scratch[1] & lane2;
            lane8 ^= scratch[0];
            lane10 ^= scratch[1];

            // linear layer
            lane2 ^= lane4;
            lane6 ^= lane8;
            lane10 ^= lane12 ^ lane0;
            lane14 ^= lane0;
            lane0 ^= lane6;
            lane4 ^= lane10;
            lane8 ^= lane14 ^ lane2;
            lane12 ^= lane2;

            // bit permutation
            lane2 = swapShortsInInt(lane2);
            // Round 4, distance 16: the two 16-bit halves of each 32-bit half are exchanged.
            lane6 = swapShortsInInt(lane6);
            lane10 = swapShortsInInt(lane10);
            lane14 = swapShortsInInt(lane14);

            /*
             * round 4, odd lanes
             */
            c1 = ROUND_CONSTANTS[idx + 17];
            c2 = ROUND_CONSTANTS[idx + 19];

            // S-box layer
            lane13 ^= 0xffffffffffffffffL;
            lane15 ^= 0xffffffffffffffffL;
            lane1 ^= ~lane9 & c1;
            lane3 ^= ~lane11 & c2;
            scratch[0] = c1 ^ lane1 & lane5;
            scratch[1] = c2 ^ lane3 & lane7;
            lane1 ^= lane9 & lane13;
            lane3 ^= lane11 & lane15;
            lane13 ^= ~lane5 & lane9;
            lane15 ^= ~lane7 & lane11;
            lane5 ^= lane1 & lane9;
            lane7 ^= lane3 & lane11;
            lane9 ^= ~lane13 & lane1;
            lane11 ^= ~lane15 & lane3;
            lane1 ^= lane5 | lane13;
            lane3 ^= lane7 | lane15;
            lane13 ^= lane5 & lane9;
            lane15 ^= lane7 & lane11;
            lane5 ^= scratch[0] & lane1;
            lane7 ^= scratch[1] & lane3;
            lane9 ^= scratch[0];
            lane11 ^= scratch[1];

            // linear layer
            lane3 ^= lane5;
            lane7 ^= lane9;
            lane11 ^= lane13 ^ lane1;
            lane15 ^= lane1;
            lane1 ^= lane7;
            lane5 ^= lane11;
            lane9 ^= lane15 ^ lane3;
            lane13 ^= lane3;

            // bit permutation
            lane3 = swapShortsInInt(lane3);
            lane7 = swapShortsInInt(lane7);
            lane11 = swapShortsInInt(lane11);
            lane15 = swapShortsInInt(lane15);

            /*
             * round 5, even lanes
             */
            c1 = ROUND_CONSTANTS[idx + 20];
            c2 = ROUND_CONSTANTS[idx + 22];

            // S-box layer
            lane12 ^= 0xffffffffffffffffL;
            lane14 ^= 0xffffffffffffffffL;
            lane0 ^= ~lane8 & c1;
            lane2 ^= ~lane10 & c2;
            scratch[0] = c1 ^ lane0 & lane4;
            scratch[1] = c2 ^ lane2 & lane6;
            lane0 ^= lane8 & lane12;
            lane2 ^= lane10 & lane14;
            lane12 ^= ~lane4 & lane8;
            lane14 ^= ~lane6 & lane10;
            lane4 ^= lane0 & lane8;
            lane6 ^= lane2 & lane10;
            lane8 ^= ~lane12 & lane0;
            lane10 ^= ~lane14 & lane2;
            lane0 ^= lane4 | lane12;
            lane2 ^= lane6 | lane14;
            lane12 ^= lane4 & lane8;
            lane14 ^= lane6 & lane10;
            lane4 ^= scratch[0] & lane0;
            lane6 ^= scratch[1] & lane2;
            lane8 ^= scratch[0];
            lane10 ^= scratch[1];

            // linear layer
            lane2 ^= lane4;
            lane6 ^= lane8;
            lane10 ^= lane12 ^ lane0;
            lane14 ^= lane0;
            lane0 ^= lane6;
            lane4 ^= lane10;
            lane8 ^= lane14 ^ lane2;
            lane12 ^= lane2;

            // bit permutation
            lane2 = rotateBy32(lane2);
            // Round 5, distance 32: the two 32-bit halves of each long are exchanged.
            lane6 = rotateBy32(lane6);
            lane10 = rotateBy32(lane10);
            lane14 = rotateBy32(lane14);

            /*
             * round 5, odd lanes
             */
            c1 = ROUND_CONSTANTS[idx + 21];
            c2 = ROUND_CONSTANTS[idx + 23];

            // S-box layer
            lane13 ^= 0xffffffffffffffffL;
            lane15 ^= 0xffffffffffffffffL;
            lane1 ^= ~lane9 & c1;
            lane3 ^= ~lane11 & c2;
            scratch[0] = c1 ^ lane1 & lane5;
            scratch[1] = c2 ^ lane3 & lane7;
            lane1 ^= lane9 & lane13;
            lane3 ^= lane11 & lane15;
            lane13 ^= ~lane5 & lane9;
            lane15 ^= ~lane7 & lane11;
            lane5 ^= lane1 & lane9;
            lane7 ^= lane3 & lane11;
            lane9 ^= ~lane13 & lane1;
            lane11 ^= ~lane15 & lane3;
            lane1 ^= lane5 | lane13;
            lane3 ^= lane7 | lane15;
            lane13 ^= lane5 & lane9;
            lane15 ^= lane7 & lane11;
            lane5 ^= scratch[0] & lane1;
            lane7 ^= scratch[1] & lane3;
            lane9 ^= scratch[0];
            lane11 ^= scratch[1];

            // linear layer
            lane3 ^= lane5;
            lane7 ^= lane9;
            lane11 ^= lane13 ^ lane1;
            lane15 ^= lane1;
            lane1 ^= lane7;
            lane5 ^= lane11;
            lane9 ^= lane15 ^ lane3;
            lane13 ^= lane3;

            // bit permutation
            lane3 = rotateBy32(lane3);
            lane7 = rotateBy32(lane7);
            lane11 = rotateBy32(lane11);
            lane15 = rotateBy32(lane15);

            /*
             * round 6, even lanes
             */
            c1 = ROUND_CONSTANTS[idx + 24];
            c2 = ROUND_CONSTANTS[idx + 26];

            // S-box layer
            lane12 ^= 0xffffffffffffffffL;
            lane14 ^= 0xffffffffffffffffL;
            lane0 ^= ~lane8 & c1;
            lane2 ^= ~lane10 & c2;
            scratch[0] = c1 ^ lane0 & lane4;
            scratch[1] = c2 ^ lane2 & lane6;
            lane0 ^= lane8 & lane12;
            lane2 ^= lane10 & lane14;
            lane12 ^= ~lane4 & lane8;
            lane14 ^= ~lane6 & lane10;
            lane4 ^= lane0 & lane8;
            lane6 ^= lane2 & lane10;
            lane8 ^= ~lane12 & lane0;
            lane10 ^= ~lane14 & lane2;
            lane0 ^= lane4 | lane12;
            lane2 ^= lane6 | lane14;
            lane12 ^= lane4 & lane8;
            lane14 ^= lane6 & lane10;
            lane4 ^= scratch[0] & lane0;
            lane6 ^= scratch[1] & lane2;
            lane8 ^= scratch[0];
            lane10 ^= scratch[1];

            // linear layer
            lane2 ^= lane4;
            lane6 ^= lane8;
            lane10 ^= lane12 ^ lane0;
            lane14 ^= lane0;
            lane0 ^= lane6;
            lane4 ^= lane10;
            lane8 ^= lane14 ^ lane2;
            // The even half of round 6 ends without a bit permutation; its distance-64 step is the
            // swap of paired longs after the odd half has finished.
            lane12 ^= lane2;

            /*
             * round 6, odd lanes
             */
            c1 = ROUND_CONSTANTS[idx + 25];
            c2 = ROUND_CONSTANTS[idx + 27];

            // S-box layer
            lane13 ^= 0xffffffffffffffffL;
            lane15 ^= 0xffffffffffffffffL;
            lane1 ^= ~lane9 & c1;
            lane3 ^= ~lane11 & c2;
            scratch[0] = c1 ^ lane1 & lane5;
            scratch[1] = c2 ^ lane3 & lane7;
            lane1 ^= lane9 & lane13;
            lane3 ^= lane11 & lane15;
            lane13 ^= ~lane5 & lane9;
            lane15 ^= ~lane7 & lane11;
            lane5 ^= lane1 & lane9;
            lane7 ^= lane3 & lane11;
            lane9 ^= ~lane13 & lane1;
            lane11 ^= ~lane15 & lane3;
            lane1 ^= lane5 | lane13;
            lane3 ^= lane7 | lane15;
            lane13 ^= lane5 & lane9;
            lane15 ^= lane7 & lane11;
            lane5 ^= scratch[0] & lane1;
            lane7 ^= scratch[1] & lane3;
            lane9 ^= scratch[0];
            lane11 ^= scratch[1];

            // linear layer
            lane3 ^= lane5;
            lane7 ^= lane9;
            lane11 ^= lane13 ^ lane1;
            lane15 ^= lane1;
            lane1 ^= lane7;
            lane5 ^= lane11;
            lane9 ^= lane15 ^ lane3;
            lane13 ^= lane3;

            // swap the even and odd words of the affected lane pairs
            tmp = lane2;
            // Exchanging lane 2 with lane 3 (and likewise 6/7, 10/11, 14/15) moves whole 64-bit
            // halves of the second group, which is why it must wait until both halves of round 6
            // are done.
            lane2 = lane3;
            lane3 = tmp;
            tmp = lane6;
            lane6 = lane7;
            lane7 = tmp;
            tmp = lane10;
            lane10 = lane11;
            lane11 = tmp;
            tmp = lane14;
            lane14 = lane15;
            lane15 = tmp;
        }
    }

    /**
     * Exchanges neighbouring 2-bit pairs; used for round 1 of each group.
     */
    private static long swapBitPairs(long l) {
        // For example 0x1 becomes 0x4 and 0xC becomes 0x3.
        return (l & 0xccccccccccccccccL) >>> 2 | (0x3333333333333333L & l) << 2;
    }

    /**
     * Exchanges neighbouring 4-bit nibbles; used for round 2 of each group.
     */
    private static long swapNibbles(long l) {
        // For example 0x12 becomes 0x21.
        return (l & 0xf0f0f0f0f0f0f0f0L) >>> 4 | (0xf0f0f0f0f0f0f0fL & l) << 4;
    }

    /**
     * Exchanges the two bytes of every 16-bit unit; used for round 3 of each group.
     */
    private static long swapBytesInShort(long l) {
        // For example 0x1234 becomes 0x3412.
        return (l & 0xff00ff00ff00ff00L) >>> 8 | (0xff00ff00ff00ffL & l) << 8;
    }

    /**
     * Exchanges the two 16-bit units of every 32-bit unit; used for round 4 of each group.
     */
    private static long swapShortsInInt(long l) {
        // For example 0x12345678 becomes 0x56781234.
        return (l & 0xffff0000ffff0000L) >>> 16 | (0xffff0000ffffL & l) << 16;
    }

    /**
     * Exchanges the two 32-bit halves of the long; used for round 5 of each group.
     */
    private static long rotateBy32(long l) {
        // For example 0x0000000100000002L becomes 0x0000000200000001L; the unsigned shift keeps
        // the high half from spreading sign bits.
        return l >>> 32 | l << 32;
    }

    /**
     * Consumes 64 bytes starting at off; the same eight words are added to the state twice, before
     * and after the permutation, so blockWords must keep them across the permute call.
     */
    @Override
    void processBlock(byte[] block, int off) {
        CryptoUtils.squashBytesToLongsLE(block, off, blockWords, 0, 8);
        lane0 ^= blockWords[0];
        lane1 ^= blockWords[1];
        lane2 ^= blockWords[2];
        lane3 ^= blockWords[3];
        lane4 ^= blockWords[4];
        lane5 ^= blockWords[5];
        lane6 ^= blockWords[6];
        lane7 ^= blockWords[7];
        // squeezeWords serves only as the two-word scratch array for permute.
        permute(squeezeWords);
        // Adding the block into lanes 8–15 after the permutation, rather than before, is what
        // makes each block affect both halves of the next call's state.
        lane8 ^= blockWords[0];
        lane9 ^= blockWords[1];
        lane10 ^= blockWords[2];
        lane11 ^= blockWords[3];
        lane12 ^= blockWords[4];
        lane13 ^= blockWords[5];
        lane14 ^= blockWords[6];
        lane15 ^= blockWords[7];
    }

    /**
     * Writes the last digestLength bytes of the serialized state into res at off and changes no
     * lane.
     */
    @Override
    void extractBlock(byte[] res, int off) {
        long[] lanes = {lane0, lane1, lane2, lane3, lane4, lane5, lane6, lane7, lane8, lane9, lane10, lane11, lane12,
                lane13, lane14, lane15};
        // Serializes only the last outputBuffer.length / 8 lanes: a 64-byte buffer gives start
        // index 16 − 8 = 8, so lanes 8–15 fill the buffer; the index stays non-negative only while
        // outputBuffer is at most 128 bytes.
        CryptoUtils.spreadLongsToBytesLE(lanes, lanes.length - (outputBuffer.length >>> 3), outputBuffer, 0,
                outputBuffer.length >>> 3);
        // Takes the trailing bytes of the buffer; with a 64-byte buffer and digestLength 32 this
        // copies bytes 32–63, the contents of lanes 12–15, so digestLength must not exceed
        // outputBuffer.length.
        System.arraycopy(outputBuffer, outputBuffer.length - digestLength, res, off, digestLength);
    }

    /**
     * Gives the copy its own working arrays so that processing on one instance does not overwrite
     * the buffers of the other; initialState is left shared because it is only read after
     * construction.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        KeccakDigest copy = (KeccakDigest) super.clone();
        copy.outputBuffer = outputBuffer.clone();
        copy.blockWords = blockWords.clone();
        copy.squeezeWords = squeezeWords.clone();
        return copy;
    }

    @Override
    protected void engineReset() {
        // The superclass is reset first, then the lanes are reloaded, so the state is back to the
        // constructor's starting value before any new block arrives.
        super.engineReset();
        lane0 = initialState[0];
        lane1 = initialState[1];
        lane2 = initialState[2];
        lane3 = initialState[3];
        lane4 = initialState[4];
        lane5 = initialState[5];
        lane6 = initialState[6];
        lane7 = initialState[7];
        lane8 = initialState[8];
        lane9 = initialState[9];
        lane10 = initialState[10];
        lane11 = initialState[11];
        lane12 = initialState[12];
        lane13 = initialState[13];
        lane14 = initialState[14];
        lane15 = initialState[15];
        // Clears the buffers that held block data or output bytes, so nothing from the previous
        // message remains in this instance.
        CryptoUtils.zeroBlock(outputBuffer);
        CryptoUtils.zeroBlock(squeezeWords);
        CryptoUtils.zeroBlock(blockWords);
    }

}
