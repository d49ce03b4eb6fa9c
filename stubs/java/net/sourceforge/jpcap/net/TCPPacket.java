/*
 * Stand-in for the packet-capture library, which no registry here serves: only the members the
 * app calls, written from its callers. It parses raw IPv4/IPv6 packets of the VPN interface.
 */
package net.sourceforge.jpcap.net;

import java.util.Arrays;

public class TCPPacket extends IPPacket {
    /** The window-scale option of a SYN, 0 when absent. */
    public int WSS;
    private final int tcpHeaderLength;

    public TCPPacket(byte[] bytes) {
        super(bytes);
        tcpHeaderLength = ((bytes[ipHeaderLength + 12] >> 4) & 0xF) * 4;
        for (int i = ipHeaderLength + 20; i < ipHeaderLength + tcpHeaderLength; ) {
            int kind = bytes[i] & 0xFF;
            if (kind == 0) {
                break;
            } else if (kind == 1) {
                i++;
            } else {
                if (kind == 3) {
                    WSS = bytes[i + 2] & 0xFF;
                }
                i += Math.max(2, bytes[i + 1] & 0xFF);
            }
        }
    }

    public int getSourcePort() {
        return u16(ipHeaderLength);
    }

    public int getDestinationPort() {
        return u16(ipHeaderLength + 2);
    }

    public long getSequenceNumber() {
        return u32(ipHeaderLength + 4);
    }

    public long getAcknowledgementNumber() {
        return u32(ipHeaderLength + 8);
    }

    public int getWindowSize() {
        return u16(ipHeaderLength + 14);
    }

    private boolean flag(int mask) {
        return (bytes[ipHeaderLength + 13] & mask) != 0;
    }

    public boolean isFin() {
        return flag(0x01);
    }

    public boolean isSyn() {
        return flag(0x02);
    }

    public boolean isRst() {
        return flag(0x04);
    }

    public boolean isAck() {
        return flag(0x10);
    }

    public int getPayloadDataLength() {
        return totalLength - ipHeaderLength - tcpHeaderLength;
    }

    public byte[] getTCPData() {
        return Arrays.copyOfRange(bytes, ipHeaderLength + tcpHeaderLength, totalLength);
    }
}
