package iaik.security.md;

/**
 * The JH-384 message digest.
 */
public final class Jh384 extends DigestAdapter implements Cloneable {

  /** JH-384's initial state, computed once; KeccakDigest copies it. */
  private static final byte[] INITIAL_STATE = SpongeDigest.initialState(384);

  public Jh384() {
    super(new KeccakDigest(64, 48, INITIAL_STATE));
  }
}
