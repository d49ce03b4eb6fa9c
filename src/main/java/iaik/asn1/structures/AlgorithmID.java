/*
 * Pairs an algorithm object identifier with its parameters and builds a BouncyCastle
 * AlgorithmIdentifier from them on each toASN1Object call, so an earlier setParameter shows in
 * every later encoding.
 */
package iaik.asn1.structures;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * An ASN.1 AlgorithmIdentifier: an object identifier and its parameters (BouncyCastle's ASN.1).
 */
public class AlgorithmID implements Cloneable {

    /**
     * Shared constants: the digest identifiers carry an explicit DER NULL parameter and mgf1
     * carries none; setParameter on a constant changes it for all its users.
     */
    public static final AlgorithmID md2 = new AlgorithmID(PKCSObjectIdentifiers.md2, DERNull.INSTANCE);
    public static final AlgorithmID md5 = new AlgorithmID(PKCSObjectIdentifiers.md5, DERNull.INSTANCE);
    public static final AlgorithmID ripeMd128 = new AlgorithmID(TeleTrusTObjectIdentifiers.ripemd128, DERNull.INSTANCE);
    public static final AlgorithmID ripeMd160 = new AlgorithmID(TeleTrusTObjectIdentifiers.ripemd160, DERNull.INSTANCE);
    public static final AlgorithmID mgf1 = new AlgorithmID(PKCSObjectIdentifiers.id_mgf1, null);

    private final ASN1ObjectIdentifier algorithm;
    private ASN1Encodable parameter;

    public AlgorithmID(ASN1ObjectIdentifier algorithm, ASN1Encodable parameter) {
        this.algorithm = algorithm;
        this.parameter = parameter;
    }

    public void setParameter(ASN1Encodable parameter) {
        this.parameter = parameter;
    }

    public ASN1Primitive toASN1Object() {
        return new AlgorithmIdentifier(algorithm, parameter).toASN1Primitive();
    }

    @Override
    public Object clone() {
        // A new holder sharing the same identifier and parameter objects, so a later setParameter
        // on the copy leaves the original alone.
        return new AlgorithmID(algorithm, parameter);
    }
}
