package iaik.security.md;

/**
 * The JH-224 message digest.
 */
public final class Jh224 extends DigestAdapter implements Cloneable {

  public Jh224() {
    super(new KeccakDigest(64, 28, SpongeDigest.initialState(224)));
  }
}
