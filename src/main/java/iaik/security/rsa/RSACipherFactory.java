package iaik.security.rsa;

/**
 * Makes the RSA ciphers that the library's RSA signatures use (RSA.setRSACipherFactory).
 */
public interface RSACipherFactory {
    RSA getInstance();
}
