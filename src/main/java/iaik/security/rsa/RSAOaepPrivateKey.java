/*
 * Holds the PKCS#1 RSAPrivateKey structure parsed out of PKCS#8 bytes and serves its modulus and
 * private exponent through the JCA RSAPrivateKey interface. getEncoded rebuilds a PrivateKeyInfo
 * under id-RSAES-OAEP with no algorithm parameters. So the algorithm identifier of the input bytes
 * is not carried over.
 */
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.RSAPrivateKey;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * An RSA private key for RSAES-OAEP, read from and written as PKCS#8 PrivateKeyInfo whose
 * algorithm is id-RSAES-OAEP.
 */
public class RSAOaepPrivateKey implements RSAPrivateKey {

    /**
     * Kept whole, not just the two numbers the interface exposes, so getEncoded writes back every
     * field of the parsed structure.
     */
    private final org.bouncycastle.asn1.pkcs.RSAPrivateKey key;

    public RSAOaepPrivateKey(byte[] encoded) throws InvalidKeyException {
        try {
            key = org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(PrivateKeyInfo.getInstance(encoded).parsePrivateKey());
        } catch (Exception e) {
            // A failure in either parse step becomes an InvalidKeyException; only the cause's
            // message is kept, not the cause itself.
            throw new InvalidKeyException("Not an encoded RSA private key: " + e.getMessage());
        }
    }

    @Override
    public BigInteger getModulus() {
        return key.getModulus();
    }

    @Override
    public BigInteger getPrivateExponent() {
        return key.getPrivateExponent();
    }

    @Override
    public String getAlgorithm() {
        return "RSA-OAEP";
    }

    @Override
    public String getFormat() {
        return "PKCS#8";
    }

    @Override
    public byte[] getEncoded() {
        try {
            return new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP), key).getEncoded("DER");
        } catch (java.io.IOException e) {
            // DER encoding's IOException is wrapped unchecked because getEncoded declares no
            // checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
