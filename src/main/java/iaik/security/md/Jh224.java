package iaik.security.md;

/**
 * The JH-224 message digest.
 */
public final class Jh224 extends DigestAdapter implements Cloneable {

  /** JH-224's initial state, computed once; KeccakDigest copies it. */
  private static final byte[] INITIAL_STATE = SpongeDigest.initialState(224);

  public Jh224() {
    super(new KeccakDigest(64, 28, INITIAL_STATE));
  }
}
