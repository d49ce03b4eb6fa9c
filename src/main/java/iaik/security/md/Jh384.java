package iaik.security.md;

/**
 * The JH-384 message digest.
 */
public final class Jh384 extends DigestAdapter implements Cloneable {

  public Jh384() {
    super(new KeccakDigest(64, 48, SpongeDigest.initialState(384)));
  }
}
