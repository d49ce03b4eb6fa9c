/*
 * Registers the library's services with the Java security framework. The constructor maps each
 * "Type.Algorithm" key to a class name, and the framework instantiates that class by reflection
 * when getInstance asks this provider for the algorithm.
 */
package iaik.security.provider;

import java.security.Provider;

/**
 * The library's java.security.Provider, registered under the name its classes ask for ("IAIK").
 * Add it with Security.addProvider(new LibraryProvider()).
 */
public class LibraryProvider extends Provider {

    public static final String NAME = "IAIK";

    public LibraryProvider() {
        // The arguments are the provider's name, its version string and a short description of
        // what it offers.
        super(NAME, "1.0", "Digests, RSA, PBE with SHA and triple DES, random");
        put("Cipher.PbeWithSHAAnd3_KeyTripleDES_CBC", "iaik.security.cipher.PbeWithSHAAnd3_KeyTripleDES_CBC");
        // The two PKCS#12 generators map to nested classes, written with $ in their binary names,
        // which select diversifier ID 1 for key material and ID 2 for IVs.
        put("KeyGenerator.PKCS#12", "iaik.security.pbe.PKCS12KeyGenerator$Key");
        put("KeyGenerator.PKCS#12-IV", "iaik.security.pbe.PKCS12KeyGenerator$IV");
        put("AlgorithmParameterGenerator.PBE", "iaik.security.pbe.PBEParameterGenerator");
        put("MessageDigest.BLAKE224", "iaik.security.md.Blake224");
        put("MessageDigest.BLAKE256", "iaik.security.md.Blake256");
        put("MessageDigest.BLAKE384", "iaik.security.md.Blake384");
        put("MessageDigest.BLAKE512", "iaik.security.md.Blake512");
        put("MessageDigest.Groestl224", "iaik.security.md.Groestl224");
        put("MessageDigest.Groestl256", "iaik.security.md.Groestl256");
        put("MessageDigest.JH224", "iaik.security.md.Jh224");
        put("MessageDigest.JH256", "iaik.security.md.Jh256");
        put("MessageDigest.JH384", "iaik.security.md.Jh384");
        put("MessageDigest.JH512", "iaik.security.md.Jh512");
        // The classes are named as strings and are loaded only when requested, so a class that
        // cannot be found fails at that getInstance call and not when the provider is constructed.
        put("Cipher.RSA", "iaik.pkcs.pkcs1.RSACipher");
        put("Signature.MD2withRSAandMGF1", "iaik.security.rsa.MD2withRSAandMGF1Signature");
        put("Signature.MD5withRSAandMGF1", "iaik.security.rsa.MD5withRSAandMGF1Signature");
        put("Signature.RIPEMD128withRSAandMGF1", "iaik.security.rsa.RIPEMD128withRSAandMGF1Signature");
        put("Signature.RIPEMD160withRSAandMGF1", "iaik.security.rsa.RIPEMD160withRSAandMGF1Signature");
        put("Signature.RSA-ISO9796-2", "iaik.security.rsa.RSAISO9796P2Signature");
        put("Signature.RIPEMD128/RSA-ISO9796-2", "iaik.security.rsa.RIPEMD128withRSAISO9796P2Signature");
        put("KeyFactory.RSA-OAEP", "iaik.security.rsa.RSAOaepKeyFactory");
    }
}
