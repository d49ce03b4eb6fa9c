/*
 * Stand-in for the packet-capture library, which no registry here serves: only the members the
 * app calls, written from its callers. It parses raw IPv4/IPv6 packets of the VPN interface.
 */
package net.sourceforge.jpcap.net;

import java.util.Arrays;

public class UDPPacket extends IPPacket {

    public UDPPacket(byte[] bytes) {
        super(bytes);
    }

    public int getSourcePort() {
        return u16(ipHeaderLength);
    }

    public int getDestinationPort() {
        return u16(ipHeaderLength + 2);
    }

    public byte[] getUDPData() {
        return Arrays.copyOfRange(bytes, ipHeaderLength + 8, Math.min(totalLength, ipHeaderLength + u16(ipHeaderLength + 4)));
    }
}
