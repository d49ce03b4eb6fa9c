package edu.berkeley.icsi.haystack.tls;

import android.content.Context;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Making the app's CA, keeping it in the app's private files (lumen_ca_cert.pem and
 * lumen_trust_store) and checking whether the phone trusts it.
 */
public class CaCertificateUtils {

    private static final long DAY = 24L * 60 * 60 * 1000;

    /** A new RSA key pair and a self-signed CA certificate for it, valid for ten years. */
    public static CaCertificate generateCaAndKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Haystack CA, O=ICSI, OU=Haystack");
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                new BigInteger(64, new SecureRandom()), new Date(now - DAY), new Date(now + 3650 * DAY),
                name, pair.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        return new CaCertificate(cert, pair.getPrivate());
    }

    /**
     * A key store holding a new key and a certificate for host, signed by the CA, under the alias
     * "server" with the CA's password; it is what the VPN shows an app in place of the server.
     */
    public static KeyStore makeServerKeyStore(CaCertificate ca, String host) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(ca.getCertificate(),
                new BigInteger(64, new SecureRandom()), new Date(now - DAY), new Date(now + 365 * DAY),
                new X500Name("CN=" + host), pair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.dNSName, host)));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivateKey())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, CaCertificate.PASSWORD);
        store.setKeyEntry("server", pair.getPrivate(), CaCertificate.PASSWORD,
                new java.security.cert.Certificate[]{cert, ca.getCertificate()});
        return store;
    }

    /** The CA kept in the app's private files, or null when it cannot be read. */
    public static CaCertificate loadCa(Context context) {
        FileInputStream pem = null;
        FileInputStream store = null;
        try {
            pem = context.openFileInput("lumen_ca_cert.pem");
            store = context.openFileInput("lumen_trust_store");
            byte[] data = new byte[8192];
            pem.read(data);
            return new CaCertificate(data, store);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (pem != null) {
                    pem.close();
                }
                if (store != null) {
                    store.close();
                }
            } catch (IOException e) {
                // both are read
            }
        }
    }

    /** Writes the CA's certificate as PEM and its key store to the app's private files. */
    public static void writeCa(Context context, CaCertificate ca) throws Exception {
        FileOutputStream pem = context.openFileOutput("lumen_ca_cert.pem", Context.MODE_PRIVATE);
        try {
            pem.write(getCertificatePem(ca.getCertificate()).getBytes());
        } finally {
            pem.close();
        }
        FileOutputStream store = context.openFileOutput("lumen_trust_store", Context.MODE_PRIVATE);
        try {
            ca.getKeyStore().store(store, CaCertificate.PASSWORD);
        } finally {
            store.close();
        }
    }

    public static String getCertificatePem(X509Certificate cert) throws Exception {
        StringWriter out = new StringWriter();
        JcaPEMWriter writer = new JcaPEMWriter(out);
        writer.writeObject(cert);
        writer.close();
        return out.toString();
    }

    /** Whether the certificate is in the phone's store of trusted CAs ("AndroidCAStore"). */
    public static boolean CaCertInstalled(X509Certificate cert) {
        try {
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            store.load(null, null);
            return store.getCertificateAlias(cert) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
