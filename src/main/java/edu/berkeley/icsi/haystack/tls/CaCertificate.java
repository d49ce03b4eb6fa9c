package edu.berkeley.icsi.haystack.tls;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The app's own certificate authority: its certificate and a key store holding the certificate
 * with its private key under the alias "lumen-ca", protected by the password "passphrase".
 */
public class CaCertificate {

    public static final String ALIAS = "lumen-ca";
    public static final char[] PASSWORD = "passphrase".toCharArray();

    private final X509Certificate certificate;
    private final KeyStore keyStore;

    /**
     * Loads the CA from its PEM text (trailing zero bytes of a fixed-size read are ignored) and
     * the key store written by KeyStore.store.
     */
    public CaCertificate(byte[] pem, InputStream trustStore) throws Exception {
        int len = pem.length;
        while (len > 0 && pem[len - 1] == 0) {
            len--;
        }
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem, 0, len));
        keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(trustStore, PASSWORD);
    }

    public CaCertificate(X509Certificate certificate, PrivateKey key) throws Exception {
        this.certificate = certificate;
        keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, PASSWORD);
        keyStore.setKeyEntry(ALIAS, key, PASSWORD, new Certificate[]{certificate});
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public PrivateKey getPrivateKey() throws Exception {
        return (PrivateKey) keyStore.getKey(ALIAS, PASSWORD);
    }
}
