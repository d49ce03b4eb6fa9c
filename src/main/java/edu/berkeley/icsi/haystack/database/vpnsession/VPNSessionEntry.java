/*
 * Holds one VPN session row: the session id, timestamp, public IP, connectivity, MCC/MNC codes and
 * an IPv6 flag. storeVPNSessionInfo reads these fields through the getters to build its insert.
 * The -1 and null field defaults are always overwritten, because the only constructor sets all six
 * fields.
 */
package edu.berkeley.icsi.haystack.database.vpnsession;

public class VPNSessionEntry {

    private static final String TAG = "Haystack.VPNSessionEntry";
    private static final Boolean DEBUG = false;

    public String vpn_session = null;
    public long timestamp = -1;
    public String publicIP = null;
    public String connectivity = null;
    public String mcc_mnc = null;
    /**
     * Uses -1, 0 and 1, which getData turns into not_checked, not_supported and supported.
     */
    public int ipv6_supported = -1;

    public VPNSessionEntry(String vpn_session, long timestamp, String publicIP, String connectivity, String mcc_mnc, int ipv6_supported){
        this.vpn_session = vpn_session;
        this.timestamp = timestamp;
        this.publicIP = publicIP;
        this.connectivity = connectivity;
        this.mcc_mnc = mcc_mnc;
        this.ipv6_supported = ipv6_supported;
    }

    public String getConnectivity() {
        return connectivity;
    }

    public int getIpv6Supported() {
        return ipv6_supported;
    }

    public String getMccMncCodes() {
        return mcc_mnc;
    }

    public String getPublicIP() {
        return publicIP;
    }


    public long getTimestamp() {
        return timestamp;
    }

    public String getVPNSessionID() {
        return vpn_session;
    }

    public String print() {

        // Joins five fields with commas in the order session, timestamp, connectivity, public IP,
        // MCC/MNC; the IPv6 flag is left out.
        return vpn_session + "," + timestamp + ","+ connectivity + ","+ publicIP + ","+ mcc_mnc;
    }
}
