/*
 * Holds one detected personal-data leak from an app's network traffic as a Serializable record
 * with public fields and read-only accessors. The three constructors fill different subsets of
 * fields. The two shorter ones fall back to a reverse DNS lookup of the destination IP when no
 * usable SNI is given. The fullest one also records ports, leak value, screen and app state,
 * version and time, and stamps the entry with the process-wide VPN session UUID. A hostname taken
 * from the SNI, or from the lookup in the shorter constructors, is checked against TrackerList to
 * set isTracker.
 */
package edu.berkeley.icsi.haystack.database.piiLeaks;

import android.util.Log;

import edu.berkeley.icsi.haystack.database.passiveTraffic.TrackerList;
import edu.berkeley.icsi.haystack.services.GlobalState;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

public class PrivacyEntry implements Serializable {
    private final static String TAG = "Haystack.PrivacyEntry";
    private final static Boolean DEBUG = false;
    public String pii_id = null;
    public String vpn_session = null;
    public String app_package = null;
    public String app_name = null;
    public int dst_port = -1;
    public int src_port = -1;
    public String dst_ip = null;
    public String sink_dns_fqdn = null;
    public String sink_org = null;
    public String leak_type = null;
    public String leak_value = null;
    /**
     * Starts as an empty string rather than null, unlike the other string fields; only the
     * constructors that take an enc argument overwrite it.
     */
    public String encrypted = "";
    public int ip_protocol = -1;
    public int appVersion = -1;
    public long timestamp = -1;
    public boolean isTracker = false;
    public String screen_state = null;
    public String app_state = null;

    public PrivacyEntry(String packageName, int port, String destinationIP, String sni, String pii, String dst_org, String enc, int protocol) {
        app_package = packageName;
        dst_port = port;
        dst_ip = destinationIP;
        // A null SNI, or the text "none" or "null" in any letter case, counts as no hostname
        // captured, so the name is resolved from the IP instead.
        if (sni == null || sni.equalsIgnoreCase("none") || sni.equalsIgnoreCase("null")) {
            try {
                // getByName on an IP literal only parses it; getCanonicalHostName then does the
                // reverse lookup and returns the address text itself when no name is found. So
                // sink_dns_fqdn ends up as either a hostname or the IP string.
                InetAddress address = InetAddress.getByName(destinationIP);
                sink_dns_fqdn = address.getCanonicalHostName();
                if (DEBUG)
                    Log.i(TAG, "Rev. DNS " + destinationIP + ": " + sink_dns_fqdn);
            } catch (UnknownHostException e) {
                // If the address can't be parsed the hostname stays null, and the null check below
                // then skips the tracker lookup.
                e.printStackTrace();
            }
        } else {
            sink_dns_fqdn = sni;
        }
        if (sink_dns_fqdn != null && TrackerList.isTracker(sink_dns_fqdn))
            isTracker = true;
        leak_type = pii;
        sink_org = dst_org;
        encrypted = enc;
        ip_protocol = protocol;
        if (DEBUG)
            Log.i(TAG, "Pii leak. Read from DB::: " + dst_ip + " / " + sink_dns_fqdn + " / " + sink_org + " / " + leak_type + " / " + encrypted);

    }

    public PrivacyEntry(String vpnUUID, String packageName, String applicationName, int originPort,
                        int destinationPort, String destinationIP, String sni, String pii,
                        String pii_value, String enc, int protocol, int screen_status,
                        int appStatus, int appVersion, long time) {
        if (GlobalState.vpn_session_uuid == null)
            GlobalState.vpn_session_uuid = UUID.randomUUID();
        vpn_session = GlobalState.vpn_session_uuid.toString();
        app_package = packageName;
        app_name = applicationName;
        dst_port = destinationPort;
        src_port = originPort;
        dst_ip = destinationIP;
        // Unlike the other constructors, a missing SNI is stored as an empty string with no
        // reverse lookup and no tracker check, so isTracker stays false.
        if (sni == null) {
            sink_dns_fqdn = "";
        } else {
            sink_dns_fqdn = sni;
            if (TrackerList.isTracker(sink_dns_fqdn))
                isTracker = true;
        }
        leak_type = pii;
        leak_value = pii_value;
        encrypted = enc;
        ip_protocol = protocol;
        // Both ints are kept as their decimal text; for example, screen_status 1 becomes "1".
        screen_state = screen_status + "";
        app_state = appStatus + "";
        this.appVersion = appVersion;
        timestamp = time;
        if (DEBUG)
            Log.i(TAG, "Pii leakd: " + dst_ip + " / " + sink_dns_fqdn + " / " + " / " + sink_org);


    }

    /**
     * Lightest form: only package, hostname, leak type and IP are set. Ports, protocol, version
     * and timestamp keep their -1 defaults, and encrypted stays an empty string.
     */
    public PrivacyEntry(String packageName, String sni, String pii, String destinationIP) {
        app_package = packageName;
        if (sni == null || sni.equalsIgnoreCase("none") || sni.equalsIgnoreCase("null")) {
            try {
                InetAddress address = InetAddress.getByName(destinationIP);
                sink_dns_fqdn = address.getCanonicalHostName();
                if (DEBUG)
                    Log.i(TAG, "Rev. DNS " + destinationIP + ": " + sink_dns_fqdn);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        } else {
            sink_dns_fqdn = sni;
        }
        if (sink_dns_fqdn != null && TrackerList.isTracker(sink_dns_fqdn))
            isTracker = true;
        leak_type = pii;
        dst_ip = destinationIP;


    }

    public String getAppName() {
        return app_name;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public int getDstPort() {
        return dst_port;
    }

    public String getEncrypted() {
        return encrypted;
    }

    public String getFqdn() {
        return sink_dns_fqdn;
    }

    public String getIP() {
        return dst_ip;
    }

    public String getOrg() {
        return sink_org;
    }

    public String getPackage() {
        return app_package;
    }

    public int getProtocol() {
        return ip_protocol;
    }

    public String getScreenState() {
        return screen_state;
    }

    public int getSrcPort() {
        return src_port;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return leak_type;
    }

    /**
     * Reflects the tracker check done once at construction; assigning sink_dns_fqdn later does not
     * update it.
     */
    public boolean isTracker() {
        return isTracker;
    }
}
