/*
 * Stand-in for the packet-capture library, which no registry here serves: only the members the
 * app calls, written from its callers. It parses raw IPv4/IPv6 packets of the VPN interface.
 */
package net.sourceforge.jpcap.util;

public class TCPProtocolPorts {
    public static String getProtocolName(int port) {
        switch (port) {
            case 21: return "FTP";
            case 22: return "SSH";
            case 23: return "Telnet";
            case 25: return "SMTP";
            case 53: return "DNS";
            case 80: case 8080: return "HTTP";
            case 110: return "POP3";
            case 143: return "IMAP";
            case 443: return "HTTPS";
            case 465: return "SMTPS";
            case 993: return "IMAPS";
            case 995: return "POP3S";
            case 5222: case 5228: return "XMPP";
            default: return "Other";
        }
    }
}
