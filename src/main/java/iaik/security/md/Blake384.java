package iaik.security.md;

/**
 * The BLAKE-384 message digest.
 */
public final class Blake384 extends DigestAdapter implements Cloneable {

  public Blake384() {
    super(new Blake64Digest(384));
  }
}
