/*
 * Parses an X.509 SubjectPublicKeyInfo and keeps only the modulus and public exponent of the
 * PKCS#1 RSAPublicKey inside it. It serves them through the JCA RSAPublicKey interface and reports
 * its algorithm as RSA-OAEP. getEncoded builds a new SubjectPublicKeyInfo from those two numbers
 * under id-RSAES-OAEP with no parameters, so the input's algorithm identifier is not kept.
 */
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * An RSA public key for RSAES-OAEP, read from and written as an X.509 SubjectPublicKeyInfo whose
 * algorithm is id-RSAES-OAEP.
 */
public class RSAOaepPublicKey implements RSAPublicKey {

    /**
     * Both are set only in the constructor; a failed parse throws before either is assigned, so no
     * instance with null values exists.
     */
    private final BigInteger modulus;
    private final BigInteger publicExponent;

    public RSAOaepPublicKey(byte[] encoded) throws InvalidKeyException {
        try {
            org.bouncycastle.asn1.pkcs.RSAPublicKey key = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(
                    SubjectPublicKeyInfo.getInstance(encoded).parsePublicKey());
            modulus = key.getModulus();
            publicExponent = key.getPublicExponent();
        } catch (Exception e) {
            // A failure in either parse step becomes an InvalidKeyException carrying only the
            // cause's message.
            throw new InvalidKeyException("Not an encoded RSA public key: " + e.getMessage());
        }
    }

    @Override
    public BigInteger getModulus() {
        return modulus;
    }

    @Override
    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    @Override
    public String getAlgorithm() {
        return "RSA-OAEP";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        try {
            // The encoding is rebuilt on every call from the two stored numbers; IOException is
            // wrapped unchecked since getEncoded declares none.
            return new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP),
                    new org.bouncycastle.asn1.pkcs.RSAPublicKey(modulus, publicExponent)).getEncoded("DER");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
