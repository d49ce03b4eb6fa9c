package iaik.security.md;

/**
 * The JH-512 message digest.
 */
public final class Jh512 extends DigestAdapter implements Cloneable {

  /** JH-512's initial state, computed once; KeccakDigest copies it. */
  private static final byte[] INITIAL_STATE = SpongeDigest.initialState(512);

  public Jh512() {
    super(new KeccakDigest(64, 64, INITIAL_STATE));
  }
}
