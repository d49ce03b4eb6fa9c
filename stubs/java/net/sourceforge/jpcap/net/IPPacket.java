/*
 * Stand-in for the packet-capture library, which no registry here serves: only the members the
 * app calls, written from its callers. It parses raw IPv4/IPv6 packets of the VPN interface.
 */
package net.sourceforge.jpcap.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * In this stub, parsing starts at byte 0 with no link-layer offset, IPv6 extension headers are not
 * followed, and totalLength is capped at the array's length.
 */
public class IPPacket {
    protected final byte[] bytes;
    protected final int ipVersion;
    protected final int ipHeaderLength;
    protected final int protocol;
    protected final int totalLength;

    public IPPacket(byte[] bytes) {
        this.bytes = bytes;
        ipVersion = (bytes[0] >> 4) & 0xF;
        if (ipVersion == 6) {
            ipHeaderLength = 40;
            protocol = bytes[6] & 0xFF;
            totalLength = Math.min(bytes.length, 40 + (((bytes[4] & 0xFF) << 8) | (bytes[5] & 0xFF)));
        } else {
            ipHeaderLength = (bytes[0] & 0xF) * 4;
            protocol = bytes[9] & 0xFF;
            totalLength = Math.min(bytes.length, ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF));
        }
    }

    public int getIPVersion() {
        return ipVersion;
    }

    public int getIPProtocol() {
        return protocol;
    }

    public byte[] getDestinationAddressBytes() {
        return ipVersion == 6 ? Arrays.copyOfRange(bytes, 24, 40) : Arrays.copyOfRange(bytes, 16, 20);
    }

    public String getDestinationAddress() {
        return toText(getDestinationAddressBytes());
    }

    protected int u16(int offset) {
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    protected long u32(int offset) {
        return ((long) u16(offset) << 16) | u16(offset + 2);
    }

    private static String toText(byte[] address) {
        try {
            return InetAddress.getByAddress(address).getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
