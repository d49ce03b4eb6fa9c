/*
 * Keeps its own copy of the key bytes: the constructor and getEncoded both clone, so changes to
 * the caller's array or to a returned one never reach the key; only the algorithm name can change.
 */
package iaik.security.cipher;

/**
 * Raw secret key bytes with a changeable algorithm name.
 */
public class SecretKey implements javax.crypto.SecretKey {

    private final byte[] key;
    private String algorithm;

    public SecretKey(byte[] key, String algorithm) {
        this.key = key.clone();
        this.algorithm = algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return key.clone();
    }
}
