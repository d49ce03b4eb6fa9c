package iaik.security.md;

/**
 * The Groestl-256 message digest.
 */
public final class Groestl256 extends DigestAdapter implements Cloneable {

  public Groestl256() {
    super(new IntStateDigest(256));
  }
}
