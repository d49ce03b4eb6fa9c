package edu.berkeley.icsi.haystack.utils;

import android.net.ConnectivityManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Facts about the phone's own network interfaces.
 */
public class NetworkingUtils {

    /** The name of a ConnectivityManager network type. */
    public static String getNetworkType(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE: return "MOBILE";
            case ConnectivityManager.TYPE_WIFI: return "WIFI";
            case ConnectivityManager.TYPE_ETHERNET: return "ETHERNET";
            case ConnectivityManager.TYPE_BLUETOOTH: return "BLUETOOTH";
            case ConnectivityManager.TYPE_VPN: return "VPN";
            default: return "UNKNOWN";
        }
    }

    /**
     * The first non-loopback address of the wanted family, IPv6 without its zone; "" when there is
     * none.
     */
    public static String getIPAddress(boolean ipv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr.isLoopbackAddress() || (addr instanceof Inet4Address) != ipv4) {
                        continue;
                    }
                    String text = addr.getHostAddress();
                    int zone = text.indexOf('%');
                    return zone < 0 ? text : text.substring(0, zone);
                }
            }
        } catch (Exception e) {
            // no interfaces readable
        }
        return "";
    }

    /** The hardware address of the named interface as "aa:bb:cc:dd:ee:ff"; "" when unknown. */
    public static String getMACAddress(String ifName) {
        try {
            NetworkInterface intf = NetworkInterface.getByName(ifName);
            byte[] mac = intf == null ? null : intf.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
