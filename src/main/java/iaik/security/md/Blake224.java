package iaik.security.md;

/**
 * The BLAKE-224 message digest.
 */
public final class Blake224 extends DigestAdapter implements Cloneable {

  public Blake224() {
    super(new Blake32Digest(224));
  }
}
