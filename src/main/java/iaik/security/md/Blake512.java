package iaik.security.md;

/**
 * The BLAKE-512 message digest.
 */
public final class Blake512 extends DigestAdapter implements Cloneable {

  public Blake512() {
    super(new Blake64Digest(512));
  }
}
