package iaik.security.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * What a password-based key derivation takes: the password bytes, the salt, the iteration count
 * and the length of the key to derive, in bytes.
 */
public class PBEKeyAndParameterSpec implements AlgorithmParameterSpec {

    private final byte[] password;
    private final byte[] salt;
    private final int iterationCount;
    private final int derivedKeyLength;

    public PBEKeyAndParameterSpec(byte[] password, byte[] salt, int iterationCount, int derivedKeyLength) {
        this.password = password.clone();
        this.salt = salt.clone();
        this.iterationCount = iterationCount;
        this.derivedKeyLength = derivedKeyLength;
    }

    public byte[] getPassword() {
        return password.clone();
    }

    public byte[] getSalt() {
        return salt.clone();
    }

    public int getIterationCount() {
        return iterationCount;
    }

    public int getDerivedKeyLength() {
        return derivedKeyLength;
    }
}
