package edu.berkeley.icsi.haystack.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import edu.berkeley.icsi.haystack.database.containers.PassiveDNSTrafficEntry;
import edu.berkeley.icsi.haystack.receivers.ScreenStateReceiver;

/**
 * One TCP connection or UDP flow seen through the VPN: its addresses, the app it belongs to, the
 * payloads in each direction (one entry per segment or datagram), the decrypted streams of an
 * intercepted TLS connection, and the stages of analysis it has passed.
 */
public class FlowEntry {
    private static final String TAG = "Haystack.FlowEntry";

    public int sourcePort;
    public int destinationPort;
    public int protocolNumber;
    public int screenState = ScreenStateReceiver.screenState;
    public int dnsLastParsedPacket = 0;
    public int storedDecryptedOutLength = 0;
    public int storedDecryptedInLength = 0;
    public String destinationAddress;
    public String procName;
    public String SNI = "";
    public String http_request_hdr = "";
    public String http_response_hdr = "";
    public String http_request_payload = "";
    public String http_response_payload = "";
    public long startTime;
    public long endTime;
    public boolean isTls = false;
    public boolean hasDecrypted = false;
    public PassiveDNSTrafficEntry dnsInfo;
    public final AtomicInteger referenceCounter = new AtomicInteger(0);

    private final ArrayList<byte[]> inPayloads = new ArrayList<>();
    private final ArrayList<byte[]> outPayloads = new ArrayList<>();
    private final ByteArrayOutputStream decryptedIn = new ByteArrayOutputStream();
    private final ByteArrayOutputStream decryptedOut = new ByteArrayOutputStream();
    private final ByteArrayOutputStream processedIn = new ByteArrayOutputStream();
    private final ByteArrayOutputStream processedOut = new ByteArrayOutputStream();
    private long inLength = 0;
    private long outLength = 0;
    private String key;

    private volatile boolean readyForDBTable = false;
    private volatile boolean writtenToDB = false;
    private volatile boolean sentToAhoCorasick = false;
    private volatile boolean readyForAhoCorasick = false;
    private volatile boolean beingProcessed = false;

    public FlowEntry(int protocolNumber, int sourcePort, String destinationAddress, int destinationPort, long startTime) {
        this.protocolNumber = protocolNumber;
        this.sourcePort = sourcePort;
        this.destinationAddress = destinationAddress;
        this.destinationPort = destinationPort;
        this.startTime = startTime;
        this.endTime = startTime;
        updateKey();
    }

    public synchronized void addInPayload(byte[] data) {
        inPayloads.add(data);
        inLength += data.length;
        endTime = System.currentTimeMillis();
    }

    public synchronized void addOutPayload(byte[] data) {
        outPayloads.add(data);
        outLength += data.length;
        endTime = System.currentTimeMillis();
    }

    public synchronized void addDecryptedIn(byte[] data, int off, int len) {
        decryptedIn.write(data, off, len);
        storedDecryptedInLength = decryptedIn.size();
        hasDecrypted = true;
    }

    public synchronized void addDecryptedOut(byte[] data, int off, int len) {
        decryptedOut.write(data, off, len);
        storedDecryptedOutLength = decryptedOut.size();
        hasDecrypted = true;
    }

    public synchronized ArrayList<byte[]> getInPayloads() {
        return new ArrayList<>(inPayloads);
    }

    public synchronized long getInPayloadLength() {
        return inLength;
    }

    public synchronized long getOutPayloadLength() {
        return outLength;
    }

    public synchronized byte[] getAssembledInStream() {
        return assemble(inPayloads, inLength);
    }

    public synchronized byte[] getAssembledOutStream() {
        return assemble(outPayloads, outLength);
    }

    public synchronized byte[] getAssembledDecryptedInStream() {
        return decryptedIn.toByteArray();
    }

    public synchronized byte[] getAssembledDecryptedOutStream() {
        return decryptedOut.toByteArray();
    }

    private static byte[] assemble(ArrayList<byte[]> parts, long length) {
        byte[] out = new byte[(int) length];
        int pos = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, pos, p.length);
            pos += p.length;
        }
        return out;
    }

    public synchronized void addToProcessedOutStream(byte[] data) {
        processedOut.write(data, 0, data.length);
    }

    public synchronized void addToProcessedInStream(byte[] data) {
        processedIn.write(data, 0, data.length);
    }

    public synchronized String getProcessedOutString() {
        return new String(processedOut.toByteArray());
    }

    public synchronized String getProcessedInString() {
        return new String(processedIn.toByteArray());
    }

    public void printProcessedIn() {
        Log.i(TAG, getKey() + " in: " + getProcessedInString());
    }

    public void printProcessedOut() {
        Log.i(TAG, getKey() + " out: " + getProcessedOutString());
    }

    /** Records the app that owns the flow; an unknown owner (null) leaves it to a later try. */
    public void updateProcessInfo(String procName, Context context) {
        if (procName != null) {
            this.procName = procName;
        }
    }

    public void updateDNSInfo(PassiveDNSTrafficEntry dnsInfo) {
        if (dnsInfo != null) {
            this.dnsInfo = dnsInfo;
        }
    }

    public void updateKey() {
        key = protocolNumber + "|" + sourcePort + "|" + destinationAddress + "|" + destinationPort + "|" + startTime;
    }

    public String getKey() {
        return key;
    }

    public boolean isReadyForDBTable() {
        return readyForDBTable;
    }

    public void setReadyForDBTable(boolean ready) {
        readyForDBTable = ready;
    }

    public boolean isWrittenToDB() {
        return writtenToDB;
    }

    public void setWrittenToDB(boolean written) {
        writtenToDB = written;
    }

    public boolean isSentToAhoCorasick() {
        return sentToAhoCorasick;
    }

    public void setSentToAhoCorasick(boolean sent) {
        sentToAhoCorasick = sent;
    }

    public boolean isReadyForAhoCorasick() {
        return readyForAhoCorasick;
    }

    public void setReadyForAhoCorasick(boolean ready) {
        readyForAhoCorasick = ready;
    }

    public boolean isBeingProcessed() {
        return beingProcessed;
    }

    public void setBeingProcessed(boolean processing) {
        beingProcessed = processing;
    }
}
