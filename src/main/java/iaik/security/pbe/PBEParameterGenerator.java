/*
 * Generates "PBE" AlgorithmParameters. Either init sets the salt length, and with a
 * PBEGenParameterSpec also the iteration count, and may replace the random source.
 * engineGenerateParameters then draws a fresh salt and wraps it with the count in the platform's
 * "PBE" parameters.
 */
package iaik.security.pbe;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.PBEParameterSpec;

/**
 * Makes "PBE" parameters: a random salt (8 bytes unless told otherwise) and an iteration count
 * (2048 unless told otherwise).
 */
public class PBEParameterGenerator extends AlgorithmParameterGeneratorSpi {

    private int saltLength = 8;
    private int iterationCount = 2048;
    private SecureRandom random = new SecureRandom();

    @Override
    protected void engineInit(int size, SecureRandom random) {
        // The size argument is read as the salt length in bytes, and the iteration count keeps its
        // current value; a negative size makes the later salt allocation throw.
        saltLength = size;
        // A null random keeps the previous source, which is the SecureRandom made at construction
        // unless an earlier init replaced it.
        if (random != null) {
            this.random = random;
        }
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (!(spec instanceof PBEGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("A PBEGenParameterSpec is needed");
        }
        saltLength = ((PBEGenParameterSpec) spec).getSaltLength();
        iterationCount = ((PBEGenParameterSpec) spec).getIterationCount();
        if (random != null) {
            this.random = random;
        }
    }

    @Override
    protected AlgorithmParameters engineGenerateParameters() {
        byte[] salt = new byte[saltLength];
        // Every call draws a new salt, so repeated calls share the count but not the salt.
        random.nextBytes(salt);
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("PBE");
            params.init(new PBEParameterSpec(salt, iterationCount));
            return params;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
