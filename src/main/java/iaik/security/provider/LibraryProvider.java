package iaik.security.provider;

import java.security.Provider;

/**
 * The library's java.security.Provider, registered under the name its classes ask for ("IAIK").
 * Add it with Security.addProvider(new LibraryProvider()).
 */
public class LibraryProvider extends Provider {

    public static final String NAME = "IAIK";

    public LibraryProvider() {
        super(NAME, "1.0", "Digests, RSA, PBE with SHA and triple DES, random");
        put("Cipher.DESede", "iaik.security.cipher.TripleDES");
        put("Alg.Alias.Cipher.3DES", "DESede");
        put("Cipher.PbeWithSHAAnd3_KeyTripleDES_CBC", "iaik.security.cipher.PbeWithSHAAnd3_KeyTripleDES_CBC");
        put("Alg.Alias.Cipher.PBEWithSHAAnd3-KeyTripleDES-CBC", "PbeWithSHAAnd3_KeyTripleDES_CBC");
        put("Alg.Alias.Cipher.1.2.840.113549.1.12.1.3", "PbeWithSHAAnd3_KeyTripleDES_CBC");
        put("KeyGenerator.PKCS#12", "iaik.security.pbe.PKCS12KeyGenerator$Key");
        put("KeyGenerator.PKCS#12-IV", "iaik.security.pbe.PKCS12KeyGenerator$IV");
        put("AlgorithmParameterGenerator.PBE", "iaik.security.pbe.PBEParameterGenerator");
    }
}
