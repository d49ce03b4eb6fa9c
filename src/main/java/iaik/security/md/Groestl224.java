package iaik.security.md;

/**
 * The Groestl-224 message digest.
 */
public final class Groestl224 extends DigestAdapter implements Cloneable {

  public Groestl224() {
    super(new IntStateDigest(224));
  }
}
