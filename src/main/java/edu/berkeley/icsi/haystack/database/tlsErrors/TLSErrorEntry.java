/*
 * Captures one failed TLS connection of an app in memory, to be stored by
 * TLSErrorDBUtils.storeTLSError, which reads it back through the getters. The constructor stamps
 * the entry with the current time in milliseconds, the app version looked up for the package, and
 * the process-wide VPN session UUID. It creates that UUID in GlobalState if nothing has done so
 * yet. The fields are private and have no setters, so an entry does not change after construction.
 */
package edu.berkeley.icsi.haystack.database.tlsErrors;

import android.content.Context;

import edu.berkeley.icsi.haystack.services.GlobalState;
import edu.berkeley.icsi.haystack.utils.PackageNameUtils;

import java.util.UUID;

public class TLSErrorEntry {

    private String packageName = null;
    private String sni = null;
    private String dst_ip = null;
    private int dst_port = -1;
    private int src_port = -1;
    private String error_explanation = null;
    private String exception = null;
    private String stacktrace = null;
    private int appVersion = -1;
    private long timestamp = -1;
    private String vpn_session = null;

    public TLSErrorEntry(Context context, String packageName, String sni, String dst_ip, int dst_port,
                         int src_port, String error_explanation, String exception, String stacktrace) {

        // Same lazy set-up as in PrivacyEntry; both read the same GlobalState field, so TLS errors
        // and leaks recorded under one UUID share the vpn_session_uuid value.
        if (GlobalState.vpn_session_uuid == null)
            GlobalState.vpn_session_uuid = UUID.randomUUID();
        vpn_session = GlobalState.vpn_session_uuid.toString();

        this.packageName = packageName;
        this.sni = sni;
        this.dst_ip = dst_ip;
        this.dst_port = dst_port;
        this.error_explanation = error_explanation;
        this.exception = exception;
        this.stacktrace = stacktrace;
        this.src_port = src_port;
        // Wall-clock milliseconds at construction; getData later filters exported rows on this
        // value.
        this.timestamp = System.currentTimeMillis();
        this.appVersion = PackageNameUtils.getAppVersion(context, packageName);

    }

    public int getAppVersion() {
        return appVersion;
    }

    public String getDstIP() {
        return dst_ip;
    }

    public int getDstPort() {
        return dst_port;
    }

    public String getException() {
        return exception;
    }

    public String getExplanation() {
        return error_explanation;
    }

    public String getPackage() {
        return packageName;
    }

    public String getSni() {
        return sni;
    }

    public int getSrcPort() {
        return src_port;
    }

    public String getStackTrace() {
        return stacktrace;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUUID() {
        return vpn_session;
    }
}
