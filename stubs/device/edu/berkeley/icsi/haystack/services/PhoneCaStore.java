/*
 * Stand-in for the phone's store of trusted CA certificates ("AndroidCAStore"), which does not
 * exist under Robolectric: a KeyStore of certificates that install() adds, as the system's
 * certificate installer would after the user accepts. Not part of the app.
 */
package edu.berkeley.icsi.haystack.services;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only certificates added through install() or setCertificateEntry are listed, all kept in one
 * static map that every store instance shares, whereas the phone's AndroidCAStore also lists the
 * system's preinstalled CAs under system: aliases.
 */
public class PhoneCaStore extends Provider {
    private static final Map<String, Certificate> CERTIFICATES = new ConcurrentHashMap<>();

    public PhoneCaStore() {
        super("PhoneCaStore", "1.0", "The phone's trusted CA certificates");
        put("KeyStore.AndroidCAStore", Store.class.getName());
    }

    /** Makes the store available and trusts the certificate, as the system installer does. */
    public static void install(Certificate certificate) {
        if (Security.getProvider("PhoneCaStore") == null) {
            Security.addProvider(new PhoneCaStore());
        }
        CERTIFICATES.put("user:" + certificate.hashCode(), certificate);
    }

    /** Empties the store. */
    public static void uninstallAll() {
        CERTIFICATES.clear();
    }

    public static class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return CERTIFICATES.get(alias);
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            CERTIFICATES.put(alias, cert);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            CERTIFICATES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(CERTIFICATES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return CERTIFICATES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return CERTIFICATES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return CERTIFICATES.containsKey(alias);
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Certificate> e : CERTIFICATES.entrySet()) {
                if (e.getValue().equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
