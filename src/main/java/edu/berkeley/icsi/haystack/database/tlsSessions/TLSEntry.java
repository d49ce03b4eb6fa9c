/*
 * Holds the data of one TLS connection: the constructor takes endpoint details, SNI, version
 * range, cipher and ALPN lists and the two hellos, and the update and set methods fill in
 * certificates, key exchange, final cipher, alerts, the proxied flag and the two ready flags.
 * TLSDBUtils.storeTLSInfo writes an entry to tls_table only once isReadyForDatabase is true. Each
 * handshake part lives in a byte buffer that starts at 4096 bytes and is replaced by a larger one
 * only when a part does not fit, with a separate length field that stays -1 until data arrives.
 * Buffer getters return the whole buffer, so callers must pair each one with its length getter.
 */
package edu.berkeley.icsi.haystack.database.tlsSessions;

import android.content.Context;

import edu.berkeley.icsi.haystack.protocolParsers.tls.TLSParser;
import edu.berkeley.icsi.haystack.services.GlobalState;
import edu.berkeley.icsi.haystack.utils.PackageNameUtils;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

public class TLSEntry {

    /**
     * Must stay above the buffer fields: instance initializers run in textual order, so the arrays
     * below are created with its value of 4096.
     */
    private int DEFAULT_BYTE_LENGTH = 4096;
    private String vpn_session = null;
    private String packageName = "";
    private int dstPort = -1;
    private int srcPort = -1;
    private String dstIP = "";
    private String sni = "";
    private long timestamp = -1;
    private int appVersion = -1;
    private byte[] certs = new byte[DEFAULT_BYTE_LENGTH];
    private byte[] clientHello = new byte[DEFAULT_BYTE_LENGTH];
    private byte[] serverHello = new byte[DEFAULT_BYTE_LENGTH];
    /**
     * The length fields use -1 for not yet set, which differs from a part that is present with
     * length 0.
     */
    private int certLen = -1;
    private byte[] serverKeyExchange = new byte[DEFAULT_BYTE_LENGTH];
    private int clientHelloLen = -1;
    private int serverHelloLen = -1;
    private int serverKeyExchangeLen = -1;
    private String finalCipher = "";
    private boolean proxied = false;
    // Client side alerts
    private byte alert_client_severity = -1;
    /**
     * A value of -1 in the alert fields means no alert was recorded for that side; storeTLSInfo
     * stores it as -1.
     */
    private byte alert_client_type = -1;
    // Server side alerts
    private byte alert_server_severity = -1;
    private byte alert_server_type = -1;
    // TLS version range
    private int lowVersion = -1;
    private int highVersion = -1;
    // Cipher suites
    private LinkedList<Integer> ciphers = null;
    // ALPN values
    private LinkedList<byte[]> alpns = null;

    // True when both server and client connection sides are setup
    private boolean clientReadyForDatabase = false;
    /**
     * Set separately by setClientReadyForDatabase and setServerReadyForDatabase;
     * isReadyForDatabase needs both.
     */
    private boolean serverReadyForDatabase = false;

    // Flag that determines whether this connection is an ad
    public boolean adBlock = false;

    public TLSEntry(Context mainContext, String pkg, int dstport, int srcport,
            String dstip, String sniStr, byte[] chello, int chelloLen,
            byte[] shello, int shelloLen, int lowVersion, int highVersion,
            LinkedList<Integer> ciphers, LinkedList<byte[]> alpns, boolean adBlock, long timestamp) {

        // The session UUID is created on demand in GlobalState and shared, so entries created
        // while it keeps the same value carry the same string.
        if (GlobalState.vpn_session_uuid == null) {
            GlobalState.vpn_session_uuid = UUID.randomUUID();
        }
        this.vpn_session = GlobalState.vpn_session_uuid.toString();

        this.packageName = pkg;
        this.dstIP = dstip;
        this.dstPort = dstport;
        this.srcPort = srcport;
        this.sni = sniStr;
        // The version is looked up from the package name here rather than passed in.
        this.appVersion = PackageNameUtils.getAppVersion(mainContext, pkg);
        this.lowVersion = lowVersion;
        this.highVersion = highVersion;
        this.ciphers = ciphers;
        this.alpns = alpns;

        // A length of -1 means the hello was not supplied; the buffer stays zeroed and the length
        // stays -1. A longer hello gets a larger buffer, as in the update methods.
        updateClientHello(chello, chelloLen);
        updateServerHello(shello, shelloLen);

        this.timestamp = timestamp;
    }

    /**
     * 
     * GETTERS
     * 
     */

    public LinkedList<byte[]> getALPNs() {
        return this.alpns;
    }

    public int getAppVersion() {
        return this.appVersion;
    }

    public int getCertLength() {
        return this.certLen;
    }

    public LinkedList<Integer> getCiphers() {
        return this.ciphers;
    }

    public byte getClientAlertSeverity() {
        return this.alert_client_severity;
    }

    public byte getClientAlertType() {
        return this.alert_client_type;
    }

    /**
     * Returns the internal buffer itself, which may be longer than the hello; only the first
     * getClientHelloLength() bytes are valid.
     */
    public byte[] getClientHello() {
        return this.clientHello;
    }

    public int getClientHelloLength() {
        return this.clientHelloLen;
    }

    public String getDstIP() {
        return this.dstIP;
    }

    public int getDstPort() {
        return this.dstPort;
    }

    public String getFinalCipher() {
        return this.finalCipher;
    }

    public int getHighVersion() {
        return this.highVersion;
    }

    public int getLowVersion() {
        return this.lowVersion;
    }

    public String getPackage() {
        return this.packageName;
    }

    public String getSNI() {
        return this.sni;
    }

    public byte getServerAlertSeverity() {
        return this.alert_server_severity;
    }

    public byte getServerAlertType() {
        return this.alert_server_type;
    }

    /**
     * Same rule as the hello getters: the valid part is the first getCertLength() bytes.
     */
    public byte[] getServerCert() {
        return this.certs;
    }

    public byte[] getServerHello() {
        return this.serverHello;
    }

    public int getServerHelloLength() {
        return this.serverHelloLen;
    }

    public byte[] getServerKeyExchange() {
        return this.serverKeyExchange;
    }

    public int getServerKeyExchangeLength() {
        return this.serverKeyExchangeLen;
    }

    public int getSrcPort() {
        return this.srcPort;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getVPNUUID() {
        return this.vpn_session;
    }

    public boolean isClientReadyForDatabase() {
        return this.clientReadyForDatabase;
    }

    public boolean isProxied() {
        return this.proxied;
    }

    /**
     * True only when both the client and server flags are set; either one alone is not enough.
     */
    public boolean isReadyForDatabase() {
        if (this.serverReadyForDatabase && this.clientReadyForDatabase) {
            return true;
        }
        else
            return false;
    }

    public boolean isServerReadyForDatabase() {
        return this.serverReadyForDatabase;
    }

    /**
     * SETTERS
     */

    public void setClientAlert(byte alert_client_severity, byte alert_client_type) {
        this.alert_client_severity = alert_client_severity;
        this.alert_client_type = alert_client_type;
    }

    public void setClientReadyForDatabase(boolean ready) {
        this.clientReadyForDatabase = ready;
    }

    public void setFinalCipher(String finalCipher) {
        this.finalCipher = finalCipher;
    }

    public void setProxied(boolean proxied) {
        this.proxied = proxied;
    }

    public void setServerAlert(byte alert_server_severity, byte alert_server_type) {
        this.alert_server_severity = alert_server_severity;
        this.alert_server_type = alert_server_type;
    }

    public void setServerReadyForDatabase(boolean ready) {
        this.serverReadyForDatabase = ready;
    }

    /**
     * Reuses the buffer when cert_len fits, so bytes past cert_len can remain from earlier
     * contents, and the new length marks the valid prefix. A longer chain gets a new buffer of
     * exactly cert_len bytes.
     */
    public void updateCerts(byte[] certs, int cert_len) {

        if (cert_len > this.certs.length) {
            this.certs = new byte[cert_len];
        }
        System.arraycopy(certs, 0, this.certs, 0, cert_len);
        this.certLen = cert_len;

    }

    /**
     * Builds a length-prefixed chain: a 3-byte total, then each encodable certificate preceded by
     * its own 3-byte length. A certificate whose getEncoded throws leaves a null slot, adds
     * nothing to total_len and is not counted in j.
     */
    public void updateCerts(X509Certificate[] certs) {

        int count = certs.length;
        int lens[] = new int[certs.length];
        byte[][] encodings = new byte[count][];
        int total_len = 0;
        int j = 0;

        for (int i = 0; i < certs.length; i++) {
            try {
                encodings[i] = certs[i].getEncoded();
            } catch (CertificateEncodingException e) {
                // Ignore
                continue;
            }
            j++;
            encodings[i] = Arrays.copyOf(encodings[i], encodings[i].length);
            total_len += encodings[i].length;
            lens[i] = encodings[i].length;
        }

        byte[] total_len_array = TLSParser
                .intTo3Bytes(total_len);
        // Example: two certificates of 1000 and 800 bytes give total_len 1800 and j = 2, so
        // required_capacity is 1800 + 3 + 2 * 3 = 1809.
        int required_capacity = total_len + 3 + j * 3;

        // We need to properly capacity of the array
        // in case that some of the certificates are extra large
        if (this.certs.length < required_capacity) {
            this.certs = new byte[required_capacity];
        }
        /*
         * Copy each certificate at its index, prepended with 3 bytes for the
         * length
         */
        int offset = 0;
        // The total goes first at offset 0; the loop then appends each non-null slot as its 3-byte
        // length followed by its bytes.
        System.arraycopy(total_len_array, 0, this.certs, offset, 3);
        offset += 3;
        for (int i = 0; i < count; i++) {
            if (encodings[i] == null) {
                continue;
            }
            byte[] len_array = TLSParser.intTo3Bytes(lens[i]);
            System.arraycopy(len_array, 0, this.certs, offset, 3);
            offset += 3;
            System.arraycopy(encodings[i], 0, this.certs, offset, lens[i]);
            offset += lens[i];
        }

        // After the loop, offset equals required_capacity (3 + 3j + total_len), so certLen covers
        // exactly the bytes written, for example 1809 in the case above.
        this.certLen = required_capacity;

    }

    /**
     * A length of -1 leaves buffer and length untouched. Any other length copies that many bytes
     * from the start of chello, growing the buffer to exactly len when it is too small.
     */
    public void updateClientHello(byte[] chello, int len) {
        if (len != -1) {
            if (len > this.clientHello.length) {
                this.clientHello = new byte[len];
            }
            this.clientHelloLen = len;
            System.arraycopy(chello, 0, this.clientHello, 0, len);
        }
    }

    /**
     * Same rules as updateClientHello, applied to the server hello buffer.
     */
    public void updateServerHello(byte[] hello, int len) {
        if (len != -1) {
            if (len > this.serverHello.length) {
                this.serverHello = new byte[len];
            }
            this.serverHelloLen = len;
            System.arraycopy(hello, 0, this.serverHello, 0, len);
        }
    }

    /**
     * Same rules as the hello updates; -1 keeps the key exchange length at its unset value.
     */
    public void updateServerKeyExchange(byte[] key_exchange, int len) {
        if (len != -1) {
            if (len > this.serverKeyExchange.length) {
                this.serverKeyExchange = new byte[len];
            }
            this.serverKeyExchangeLen = len;
            System.arraycopy(key_exchange, 0, this.serverKeyExchange, 0, len);
        }
    }
}
