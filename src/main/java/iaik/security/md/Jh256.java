package iaik.security.md;

/**
 * The JH-256 message digest.
 */
public final class Jh256 extends DigestAdapter implements Cloneable {

  /** JH-256's initial state, computed once; KeccakDigest copies it. */
  private static final byte[] INITIAL_STATE = SpongeDigest.initialState(256);

  public Jh256() {
    super(new KeccakDigest(64, 32, INITIAL_STATE));
  }
}
