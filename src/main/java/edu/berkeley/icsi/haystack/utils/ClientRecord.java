/*
 * Keeps the state of one client flow, TCP or UDP, for the code that relays its packets. The TCP
 * constructor seeds the sequence and acknowledgement counters from the client's packet, and each
 * later client packet goes through updateLastPkt, which moves currAck, currSeq, lastReceivedAck
 * and the peer window forward. UDP flows queue each packet in udpQueue and stamp lastTime. The TLS
 * flags are plain fields that other code reads and sets as the handshake proceeds.
 */
package edu.berkeley.icsi.haystack.utils;

import java.nio.ByteBuffer;
import java.util.LinkedList;

import net.sourceforge.jpcap.net.TCPPacket;
import net.sourceforge.jpcap.net.UDPPacket;

/**
 * This class is used to store information about the TCP and UDP clients' packets; it has access methods to queue packets for future processing.
 */
public class ClientRecord {

    public static final int INBOUND = 1;
    public static final int OUTBOUND = 1;
    public String FQDN;
    private boolean tls = false;
    private boolean tlsProxyAttempted = false;
    private boolean tlsProxySuccess = false;
    private boolean tlsServerHelloReceived = false;
    private boolean tlsClientChangedCipherSpec = false;
    private boolean tlsServerChangedCipherSpec = false;
    private int R_WSS = 14;
    /**
     * Raw window field of the latest client packet, before scaling; getAdjustedCurrPeerWindowSize
     * applies S_WSS to it.
     */
    private long currPeerWindow = 0;
    /**
     * Highest acknowledgement number seen from the client; it stays 0 until updateLastPkt records
     * one.
     */
    private long lastReceivedAck = 0;
    private long bytesSentToClient = 0;
    public int lastBytesReadFromRemote = 0;

    /* Start of Adblocking Constans */
    public boolean adBlock = false;
    /* END Adblocking Constans */

    private boolean firstClientPacketReceived = false;
    private boolean tlsCertificateReceived = false;
    public String sni = "";
    public String pid = "";
    public String tlsEntryKey = null;
    public long startTime = -1;
    public int proto = -1;
    public ByteBuffer buf = ByteBuffer.allocate(15900);
    public long baseSeq = 2092188733;
    /**
     * Taken from baseSeq when the object is built; the non-SYN TCP path overwrites currSeq, but
     * baseSeq keeps its value, so getBytesAckedByClient still measures from baseSeq.
     */
    public long currSeq = baseSeq;
    public long currAck = 1;
    public long baseAck = 1;
    public long window = 0xFFFF;
    public long lastTime = 0;
    public int ipVer = 0;
    public boolean isBlocked = false;
    public LinkedList<UDPPacket> udpQueue = new LinkedList<>();
    public LinkedList<TCPPacket> tcpQueue = new LinkedList<>();
    public byte[] tunBuf = new byte[16000];
    public byte[] receiveData = new byte[16000];
    public String remoteAddress;
    public int remotePort;
    public int localPort;
    public TCPPacket lastTCPPacket;
    private int S_WSS; // Source Window Scaling
    public UDPPacket lastUDPPacket;

    /**
     * The packet is read as coming from the client, so its destination becomes the remote end and
     * its source port the local port. With a SYN at sequence 1000, currAck becomes 1001, since the
     * SYN takes one sequence number. A data packet at 1000 with 200 payload bytes gives 1200, and
     * currSeq takes that packet's acknowledgement number.
     */
    public ClientRecord(TCPPacket pkt, int ipVer, boolean isSyn, long startTime) {
        proto = 6;
        // baseAck and currAck should be same for client record
        baseAck = pkt.getSequenceNumber();
        currAck = pkt.getSequenceNumber();
        if (isSyn)
            currAck++;
        else {
            currAck += pkt.getPayloadDataLength();
            currSeq = pkt.getAcknowledgementNumber();
        }
        this.startTime = startTime;
        this.ipVer = ipVer;
        this.remoteAddress = pkt.getDestinationAddress();
        this.remotePort = pkt.getDestinationPort();
        this.localPort = pkt.getSourcePort();
        lastTCPPacket = pkt;
        currPeerWindow = pkt.getWindowSize();
        S_WSS = pkt.WSS;

    }

    /**
     * Sets the protocol number to 17, against 6 in the TCP constructor, and leaves the address and
     * port fields unset.
     */
    public ClientRecord(UDPPacket pkt, int ipVer) {
        this.lastUDPPacket = pkt;
        EnqueuePkt(pkt);
        proto = 17;
        lastTime = System.currentTimeMillis();
        this.ipVer = ipVer;
    }

    public void EnqueuePkt(TCPPacket pkt) {
        tcpQueue.add(pkt);
    }

    public void EnqueuePkt(UDPPacket pkt) {
        udpQueue.add(pkt);
    }

    /**
     * The raw TCP window field is the actual window size divided by 2^{window scaling size}.
     * This method returns the byte count in the actual window.
     */
    public int getAdjustedCurrPeerWindowSize() {
        // Shifts left by S_WSS: a raw window of 512 with S_WSS 7 gives 512 << 7 = 65536 bytes.
        return (int) (currPeerWindow << S_WSS);
    }

    public long getBytesAckedByClient() {
        // The guard returns 0 until an acknowledgement above zero has been recorded. With baseSeq
        // 5000 and lastReceivedAck 5101, the result is 5101 - 5000 - 1 = 100 bytes.
        if (lastReceivedAck <= 0)
            return 0;

        return lastReceivedAck - baseSeq - 1/* the sync byte */;
    }

    public long getBytesSentToClient() {
        return bytesSentToClient;
    }

    public TCPPacket getLastTCPPkt() {
        return lastTCPPacket;
    }

    public UDPPacket getLastUDPPkt() {
        return lastUDPPacket;
    }

    public boolean getTlsServerHelloReceived() {
        return tlsServerHelloReceived;
    }

    public boolean isFirstClientPacketReceived() {
        return firstClientPacketReceived;
    }

    public boolean isTls() {
        return tls;
    }

    public boolean isTlsCertificateReceived() {
        return tlsCertificateReceived;
    }

    public boolean isTlsClientChangedCipherSpec() {
        return tlsClientChangedCipherSpec;
    }

    public boolean isTlsProxyAttempted() {
        return tlsProxyAttempted;
    }

    public boolean isTlsServerChangedCipherSpec() {
        return tlsServerChangedCipherSpec;
    }

    public void setFirstClientPacketReceived(boolean firstClientPacketReceived) {
        this.firstClientPacketReceived = firstClientPacketReceived;
    }

    public void setTls(boolean tls) {
        this.tls = tls;
    }

    public void setTlsCertificateReceived(boolean tlsCertificateReceived) {
        this.tlsCertificateReceived = tlsCertificateReceived;
    }

    public void setTlsClientChangedCipherSpec(boolean tlsClientChangedCipherSpec) {
        this.tlsClientChangedCipherSpec = tlsClientChangedCipherSpec;
    }

    public void setTlsProxyAttempted(boolean tlsProxyAttempted) {
        this.tlsProxyAttempted = tlsProxyAttempted;
    }

    public void setTlsProxySuccess(boolean success) {
        tlsProxySuccess = success;
    }

    public void setTlsServerChangedCipherSpec(boolean tlsServerChangedCipherSpec) {
        this.tlsServerChangedCipherSpec = tlsServerChangedCipherSpec;
    }

    public void setTlsServerHelloReceived(boolean tlsServerHelloReceived) {
        this.tlsServerHelloReceived = tlsServerHelloReceived;
    }

    public boolean tlsProxySuccess() {
        return tlsProxySuccess;
    }

    /**
     * Adds to a running total; nothing else in this class changes it.
     */
    public void updateBytesSentToClient(long v) {
        bytesSentToClient += v;
    }

    public void updateCurrAck(int v) {
        currAck += v;
    }

    public void updateCurrSeq(int v) {
        currSeq += v;
    }

    /**
     * currAck grows by the payload length, so 1200 plus 300 bytes gives 1500. currSeq and
     * lastReceivedAck only move forward: an ack of 7000 against currSeq 6500 sets both to 7000,
     * and a lower ack leaves them as they are. The window is replaced outright.
     */
    public void updateLastPkt(TCPPacket pkt) {
        lastTCPPacket = pkt;
        currAck += pkt.getPayloadDataLength();
        if (pkt.getAcknowledgementNumber() > currSeq)
            currSeq = pkt.getAcknowledgementNumber();

        if (lastReceivedAck <= pkt.getAcknowledgementNumber()) {
            lastReceivedAck = pkt.getAcknowledgementNumber();
        }
        currPeerWindow = pkt.getWindowSize();
    }

    /**
     * Unlike the TCP overload, this one keeps every packet, queuing it for later processing and
     * refreshing lastTime.
     */
    public void updateLastPkt(UDPPacket pkt) {
        lastTime = System.currentTimeMillis();
        EnqueuePkt(pkt);
    }
}
