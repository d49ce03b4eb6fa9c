package iaik.security.md;

/**
 * The BLAKE-256 message digest.
 */
public final class Blake256 extends DigestAdapter implements Cloneable {

  public Blake256() {
    super(new Blake32Digest(256));
  }
}
