/*
 * Stand-in for the packet-capture library, which no registry here serves: only the members the
 * app calls, written from its callers. It parses raw IPv4/IPv6 packets of the VPN interface.
 */
package net.sourceforge.jpcap.util;

public class UDPProtocolPorts {
    public static String getProtocolName(int port) {
        switch (port) {
            case 53: return "DNS";
            case 67: case 68: return "DHCP";
            case 123: return "NTP";
            case 137: return "NetBIOS";
            case 443: return "QUIC";
            case 1900: return "SSDP";
            case 5353: return "mDNS";
            default: return "Other";
        }
    }
}
