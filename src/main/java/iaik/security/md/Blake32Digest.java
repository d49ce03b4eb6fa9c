package iaik.security.md;

/**
 * The engine of BLAKE-224 and BLAKE-256: 32-bit words, 64-byte blocks, 14 rounds. Their
 * initial values are those of SHA-224 and SHA-256, and BLAKE-256's padding ends in a 1 bit.
 */
final class Blake32Digest extends ArxBlockDigest {

  private static final int[] IV224 = { 0xc1059ed8, 0x367cd507, 0x3070dd17, 0xf70e5939,
      0xffc00b31, 0x68581511, 0x64f98fa7, 0xbefa4fa4 };

  private static final int[] IV256 = { 0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a,
      0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19 };

  /** @param digestBits 224 or 256. */
  Blake32Digest(final int digestBits) {
    super(digestBits >>> 3, digestBits == 224 ? IV224 : IV256, (byte) (digestBits == 224 ? 0 : 1));
  }
}
