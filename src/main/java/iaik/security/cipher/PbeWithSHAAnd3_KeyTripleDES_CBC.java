/*
 * Password-based triple-DES in CBC mode: a 24-byte key and an 8-byte IV are derived from the
 * password bytes with the IAIK provider's PKCS#12 key generators, using the salt and iteration
 * count held in the PBE parameters. Each engineInit overload first sets the params field, either
 * from the caller or freshly generated, and then calls initInternal. initInternal reads those
 * parameters, runs both derivations and initialises the inherited TripleDES cipher. Mode and
 * padding setters are overridden as no-ops, so the CBC mode chosen in the constructor stays fixed.
 */
package iaik.security.cipher;

import iaik.security.pbe.PBEGenParameterSpec;
import iaik.security.spec.PBEKeyAndParameterSpec;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public class PbeWithSHAAnd3_KeyTripleDES_CBC extends TripleDES {

    /**
     * Holds the current salt and iteration count. Each engineInit replaces it before initInternal
     * reads it, and engineGetParameters returns this same object.
     */
    protected AlgorithmParameters params;

    public PbeWithSHAAnd3_KeyTripleDES_CBC() throws NoSuchAlgorithmException {
        // Calls the superclass directly because this class's own engineSetMode ignores its
        // argument.
        super.engineSetMode("CBC");
        try {
            params = AlgorithmParameters.getInstance("PBE", "IAIK");
        } catch (Exception ex) {
            // Any failure with the IAIK provider falls back to any installed PBE implementation;
            // if none exists, NoSuchAlgorithmException leaves the constructor.
            params = AlgorithmParameters.getInstance("PBE");
        }
    }

    /**
     * Tries the IAIK provider first; on any exception it falls back to a generator for "PBE" from
     * any provider.
     */
    private  AlgorithmParameterGenerator getParamGenerator(String algorithm)
            throws NoSuchAlgorithmException {

        AlgorithmParameterGenerator ret;
        try {
            ret = AlgorithmParameterGenerator.getInstance(algorithm, "IAIK");
        } catch (Exception ex) {
            ret = AlgorithmParameterGenerator.getInstance("PBE");
        }
        return ret;
    }

    @Override
    public void engineSetMode(String mode) {
        // mode is fixed to CBC for PBE
    }

    @Override
    public void engineSetPadding(String paddingType) {
        // padding cannot be changed for PBE
    }

    @Override
    protected int engineGetKeySize(Key key) {
        // Returns 112 whatever key is passed.
        return 112;
    }

    /**
     * @param opmode ENCRYPT_MODE/DECRYPT_MODE
     * @param key    must be a PBEKey in RAW_BMP format
     * @throws InvalidAlgorithmParameterException Exception indicating passed algorithm parameters are not suitable.
     * @throws InvalidKeyException                is thrown if key is not of PBEKey type.
     */
    protected void initInternal(int opmode, Key key, SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidKeyException {

        // A null key is rejected before getAlgorithm is called, and the algorithm and format
        // strings must match exactly.
        if (key == null || !key.getAlgorithm().equals("PBE")
                || !key.getFormat().equals("RAW_BMP")) {
            throw new InvalidKeyException(
                    "Must be a PBEKey in RAW_BMP format.");
        }

        byte[] passwordBytes = key.getEncoded();

        PBEParameterSpec pbeSpec;
        // Reads the salt and iteration count from whatever params currently holds, so a caller
        // must set params before calling this method.
        try {
            // If the stored parameters cannot yield a PBEParameterSpec, the error becomes an
            // InvalidAlgorithmParameterException.
            pbeSpec = this.params.getParameterSpec(PBEParameterSpec.class);
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage());
        }

        // Both derivations use the same password, salt and iteration count. They differ only in
        // the requested length (24 for the key, 8 for the IV) and in the generator name.
        try {
            // create parameters for keygen and ivgen
            PBEKeyAndParameterSpec kgenSpec = new PBEKeyAndParameterSpec(
                    passwordBytes, pbeSpec.getSalt(), pbeSpec
                    .getIterationCount(), 24);

            // generate key
            KeyGenerator kgen = KeyGenerator.getInstance("PKCS#12", "IAIK");
            kgen.init(kgenSpec, random);
            SecretKey key24 = (SecretKey) kgen.generateKey();

            // the derived key is used as triple DES key
            key24.setAlgorithm("DESede");

            // generate IV
            PBEKeyAndParameterSpec ivgenSpec = new PBEKeyAndParameterSpec(
                    passwordBytes, pbeSpec.getSalt(), pbeSpec
                    .getIterationCount(), 8);
            KeyGenerator ivgen = KeyGenerator.getInstance("PKCS#12-IV", "IAIK");
            ivgen.init(ivgenSpec, random);
            SecretKey iv = (SecretKey) ivgen.generateKey();

            // create IvParameterSpec and init base cipher
            IvParameterSpec ivParams = new IvParameterSpec(iv.getEncoded());

            // The base cipher is initialised only after both derivations succeed, so a failed
            // derivation leaves it as it was.
            super.engineInit(opmode, key24, ivParams, random);

        } catch (NoSuchProviderException ex) {
            // Provider and algorithm lookup failures are reported as InvalidKeyException, which
            // fits every engineInit signature that calls this method.
            throw new InvalidKeyException("Provider IAIK not installed!");
        } catch (NoSuchAlgorithmException ex) {
            throw new InvalidKeyException("Algorithm not available: "
                    + ex.getMessage());
        }
    }

    @Override
    public AlgorithmParameters engineGetParameters() {
        return params;
    }

    @Override
    public void engineInit(int opmode, Key key,
                           AlgorithmParameters algorithmParameters, SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidKeyException {

        // Only parameters whose algorithm name is exactly "PBE" are accepted. They are stored
        // before initInternal checks whether they can yield a PBEParameterSpec.
        if (algorithmParameters == null
                || !"PBE".equals(algorithmParameters.getAlgorithm()))
            throw new InvalidAlgorithmParameterException(
                    "Parameters must be of type PBEParameters.");
        params = algorithmParameters;
        initInternal(opmode, key, random);
    }

    @Override
    public void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        try {
            AlgorithmParameterGenerator apg = getParamGenerator("PBE");
            // Generates fresh parameters with size 8 and the caller's random source. The result is
            // kept so that engineGetParameters can hand the salt to the decrypting side.
            apg.init(8, random);
            params = apg.generateParameters();
            initInternal(opmode, key, random);
        } catch (NoSuchAlgorithmException e) {
            // This signature allows only InvalidKeyException, so parameter errors are rewrapped as
            // that type.
            throw new InvalidKeyException(e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    @Override
    public void engineInit(int opmode, Key key,
                           AlgorithmParameterSpec algorithmParameterSpec, SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidKeyException {

        // A null spec falls through to the overload that generates random parameters.
        if (algorithmParameterSpec == null) {
            // default random parameters
            engineInit(opmode, key, random);
        } else if (algorithmParameterSpec instanceof PBEParameterSpec) {
            try {
                // A parameters object can be initialised once only, so a fresh one carries the new
                // salt and iteration count, and engineGetParameters returns it.
                params = AlgorithmParameters.getInstance("PBE");
                params.init(algorithmParameterSpec);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(
                        "Error setting algorithm parameters.");
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidAlgorithmParameterException(
                        "Error setting algorithm parameters.");
            }
            initInternal(opmode, key, random);
        } else if (algorithmParameterSpec instanceof PBEGenParameterSpec) {
            // Generates new parameters as the PBEGenParameterSpec describes, then derives the key
            // and IV from them.
            try {
                AlgorithmParameterGenerator apg = getParamGenerator("PBE");
                apg.init(algorithmParameterSpec, random);
                params = apg.generateParameters();
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidAlgorithmParameterException(
                        "Error setting algorithm parameters.");
            }
            initInternal(opmode, key, random);
        } else {
            // Any other spec type is rejected before params is changed.
            throw new InvalidAlgorithmParameterException(
                    "Parameters must be an instance of "
                            + "PBEParameterSpec or PBEGenParameterSpec.");
        }
    }

}
