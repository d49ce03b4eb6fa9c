package iaik.security.md;

/**
 * The JH-512 message digest.
 */
public final class Jh512 extends DigestAdapter implements Cloneable {

  public Jh512() {
    super(new KeccakDigest(64, 64, SpongeDigest.initialState(512)));
  }
}
