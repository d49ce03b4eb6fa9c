package iaik.security.md;

/**
 * The JH-256 message digest.
 */
public final class Jh256 extends DigestAdapter implements Cloneable {

  public Jh256() {
    super(new KeccakDigest(64, 32, SpongeDigest.initialState(256)));
  }
}
