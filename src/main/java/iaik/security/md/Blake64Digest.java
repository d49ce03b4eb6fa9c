package iaik.security.md;

/**
 * The engine of BLAKE-384 and BLAKE-512: 64-bit words, 128-byte blocks, 16 rounds. Their
 * initial values are those of SHA-384 and SHA-512, and BLAKE-512's padding ends in a 1 bit.
 */
final class Blake64Digest extends LongStateDigest {

  private static final long[] IV384 = { 0xcbbb9d5dc1059ed8L, 0x629a292a367cd507L,
      0x9159015a3070dd17L, 0x152fecd8f70e5939L, 0x67332667ffc00b31L, 0x8eb44a8768581511L,
      0xdb0c2e0d64f98fa7L, 0x47b5481dbefa4fa4L };

  private static final long[] IV512 = { 0x6a09e667f3bcc908L, 0xbb67ae8584caa73bL,
      0x3c6ef372fe94f82bL, 0xa54ff53a5f1d36f1L, 0x510e527fade682d1L, 0x9b05688c2b3e6c1fL,
      0x1f83d9abfb41bd6bL, 0x5be0cd19137e2179L };

  /** @param digestBits 384 or 512. */
  Blake64Digest(final int digestBits) {
    super(digestBits, digestBits == 384 ? IV384 : IV512, (byte) (digestBits == 384 ? 0 : 1));
  }
}
