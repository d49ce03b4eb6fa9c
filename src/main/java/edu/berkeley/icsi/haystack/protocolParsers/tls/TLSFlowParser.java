/*
 * Walks the reassembled outbound or inbound byte stream of one flow record by record, using a
 * fresh TLSFlowBuffer to cut out each complete TLS record, and copies handshake details and alerts
 * into a TLSEntry shared through GlobalState.tlsSessions. Both parse methods build the same key
 * from source port, destination address, destination port and SNI, so the client pass and the
 * server pass of one connection update a single entry. Each loop turn inspects the buffered
 * record, empties the buffer, then asks tlsReadRecord for the next one. When the loop ends, the
 * entry is flagged ready for the database on that side.
 */
package edu.berkeley.icsi.haystack.protocolParsers.tls;

import android.content.Context;
import android.util.Log;

import edu.berkeley.icsi.haystack.database.tlsSessions.TLSEntry;
import edu.berkeley.icsi.haystack.services.GlobalState;
import edu.berkeley.icsi.haystack.utils.FlowEntry;

public class TLSFlowParser {

    private static final boolean DEBUG = false;
    private static final String TAG = "Haystack.TLSFlowParser";

    public static void parseClientFlow(FlowEntry flow,Context context){
        String SNI = flow.SNI, procName = flow.procName, dstIP = flow.destinationAddress;
        int dstPort = flow.destinationPort, srcPort = flow.sourcePort;
        byte[] payload = flow.getAssembledOutStream();
        int payloadLen = payload.length;
        TLSFlowBuffer mTLS = new TLSFlowBuffer();

        TLSEntry tlsFlow;

        int bytesConsumed = 0;
        boolean cipherSpecChanged = false;

        // The server method builds this string the same way, so both directions look up and fill
        // the same TLSEntry.
        String key = srcPort + "|" + dstIP + "|" + dstPort +"|" + SNI;
        tlsFlow = GlobalState.tlsSessions.get(key);

        // Handle the case where a client packet is fragmented and contains a partial header.
        // However, we might also just be dealing with an appData record.
        bytesConsumed += mTLS.tlsReadRecord(payload,0,payloadLen);
        // tlsReadRecord returns how many bytes it took, so bytesConsumed always points at the next
        // unread byte. The loop stops as soon as the buffer lacks a complete record, such as when
        // the stream ends mid-record.
        while(mTLS.fullRecordInBuffer() && bytesConsumed <= payloadLen){

            mTLS.incrementRecordsParsed();

            // Type and length are read from the record header at offset 0 of the record buffer,
            // which tlsReadRecord fills from its start after each emptyRecordBuffer call.
            int type = TLSParser.getRecordType(mTLS.getTlsRecordBuffer(), 0);
            int recordLength = TLSParser.getRecordLength(mTLS.getTlsRecordBuffer(), 0);

            // The placeholder entry uses empty hellos and -1 markers and is stored in the shared
            // map, so later records and the other direction's pass update it. It is created only
            // inside the loop, so a stream with no complete record creates nothing.
            if (tlsFlow == null) {
                Log.e(TAG, "TLS entry record not found for: " + key);

                byte[] clientHello = "".getBytes();
                byte[] serverHello = "".getBytes();
                long timeStamp = flow.startTime;
                tlsFlow = new TLSEntry(context, procName, dstPort, srcPort, dstIP, SNI, clientHello, -1, serverHello, -1, -1, -1, null, null, false, timeStamp);
                tlsFlow.setProxied(flow.hasDecrypted);
                GlobalState.tlsSessions.put(key, tlsFlow);
            }

            // Handshake record
            if (type == 22) {

                // A client hello (handshake type 1) is stored only while no change-cipher-spec
                // record has been seen in this stream.
                int handshakeCode = TLSParser.getHandshakeType(mTLS.getTlsRecordBuffer(),0);

                // Client hello
                if((handshakeCode == 1) && !cipherSpecChanged){

                    // we're using an intermediate buffer so we don't accidentally change the deserialized rec.
                    byte[] recordToUpdate = new byte[recordLength];
                    // Exactly recordLength bytes are copied, since the record buffer can be larger
                    // than the current record.
                    System.arraycopy(mTLS.getTlsRecordBuffer(), 0, recordToUpdate, 0, recordLength);
                    tlsFlow.updateClientHello(recordToUpdate, recordLength);
                }
            }
            // Change cipher spec record
            if(type == 20){
                // The flag is never reset within one call, so every later handshake and alert
                // record in the stream is treated as coming after the cipher change.
                cipherSpecChanged = true;
            }
            // Alert record
            if(type == 21){
                int severity = TLSParser.getAlertSeverity(mTLS.getTlsRecordBuffer(),0);
                int desc = TLSParser.getAlertType(mTLS.getTlsRecordBuffer(),0);

                // An alert after the cipher change stores only the -2 marker, and only if no alert
                // type is recorded yet. Before the change, the alert is stored only while both
                // fields are still -1, so the first alert is kept.
                if(cipherSpecChanged){
                    if(tlsFlow.getClientAlertType() == -1){
                        tlsFlow.setClientAlert((byte) -2,(byte)-2);
                    }
                }else{
                    if(tlsFlow.getClientAlertSeverity() == -1 && tlsFlow.getClientAlertType() == -1) {
                        tlsFlow.setClientAlert((byte)severity,(byte)desc);
                    }
                }
            }

            // Resetting the length makes the next read start a fresh record at offset 0, where the
            // header reads above look.
            mTLS.emptyRecordBuffer();

            // Once every byte is consumed no read happens, the emptied buffer reports no full
            // record, and the loop ends.
            if (bytesConsumed < payloadLen) {
                bytesConsumed += mTLS.tlsReadRecord(payload, bytesConsumed, payloadLen - bytesConsumed);
            }
        }
        // The null check covers streams where the loop never ran and no entry existed for the key.
        if(tlsFlow != null) tlsFlow.setClientReadyForDatabase(true);
    }

    public static void parseServerFlow(FlowEntry flow,Context context) {
        //SSL/TLS Inbound
        String SNI = flow.SNI, procName = flow.procName, dstIP = flow.destinationAddress;
        int dstPort = flow.destinationPort, srcPort = flow.sourcePort;
        // Same record loop as the client side, applied to the inbound stream and server-side
        // fields.
        byte[] payload = flow.getAssembledInStream();
        int payloadLen = payload.length;
        TLSFlowBuffer mTLS = new TLSFlowBuffer();

        TLSEntry tlsFlow;

        int bytesConsumed = 0;
        boolean cipherSpecChanged = false;
        String key = srcPort + "|" + dstIP + "|" + dstPort +"|" + SNI;
        tlsFlow = GlobalState.tlsSessions.get(key);

        bytesConsumed += mTLS.tlsReadRecord(payload,0,payloadLen);

        while(mTLS.fullRecordInBuffer() && bytesConsumed <= payloadLen){

            mTLS.incrementRecordsParsed();

            int recordType = TLSParser.getRecordType(mTLS.getTlsRecordBuffer(), 0);
            int recordLength = TLSParser.getRecordLength(mTLS.getTlsRecordBuffer(), 0);

            if (tlsFlow == null) {
                Log.e(TAG, "TLS entry record not found for: " + key);

                byte[] clientHello = "".getBytes();
                byte[] serverHello = "".getBytes();
                long timeStamp = flow.startTime;
                tlsFlow = new TLSEntry(context, procName, dstPort, srcPort, dstIP, SNI, clientHello, -1, serverHello, -1, -1, -1, null, null, false, timeStamp);
                tlsFlow.setProxied(flow.hasDecrypted);
                GlobalState.tlsSessions.put(key, tlsFlow);
            }

            // Change cipher spec record
            if(recordType == 20){
                cipherSpecChanged = true;

            }
            // Handshake record
            if (recordType == 22) {

                int handshakeType = TLSParser.getHandshakeType(mTLS.getTlsRecordBuffer(),0);

                // Server key exchange
                if(handshakeType == 12) {
                    if (!cipherSpecChanged) {

                        // When the entry is marked proxied, the server key exchange, server hello
                        // and certificates are not stored.
                        if (!tlsFlow.isProxied()) {
                            byte[] recordToUpdate = new byte[recordLength];
                            System.arraycopy(mTLS.getTlsRecordBuffer(), 0, recordToUpdate, 0, recordLength);
                            tlsFlow.updateServerKeyExchange(recordToUpdate, recordLength);
                        }
                    }
                }


                // Server hello
                if (handshakeType == 2) {
                    if (!cipherSpecChanged) {
                        if (!tlsFlow.isProxied()) {

                            byte[] recordToUpdate = new byte[recordLength];
                            System.arraycopy(mTLS.getTlsRecordBuffer(), 0, recordToUpdate, 0, recordLength);

                            tlsFlow.updateServerHello(recordToUpdate, recordLength);

                            try {
                                // The cipher suite is parsed straight from the record buffer; a
                                // parse failure is only logged, and the server hello stored above
                                // remains.
                                tlsFlow.setFinalCipher(TLSParser.exctractCipherSuiteFromServerHello(mTLS.getTlsRecordBuffer(), 0, recordLength));
                            } catch (TLSParser.TlsParseException e) {
                                Log.e(TAG, "Error parsing cipher suite from server hello for: " + key);
                            }

                        }
                    }
                }

                // Certificate
                if (handshakeType == 11) {

                    if (!cipherSpecChanged) {
                        // A null result from getCertificates is treated as a parse failure and
                        // only logged for unproxied entries.
                        byte[] certs = TLSParser.getCertificates(mTLS.getTlsRecordBuffer(), 0);

                        if (!tlsFlow.isProxied()) {
                            if (certs != null) {
                                TLSParser.getCertificatesAsArray(certs, 0, certs.length);

                                tlsFlow.updateCerts(certs, certs.length);

                            } else {
                                Log.e(TAG, "Failed to parse TLS certificates for " + key);
                            }
                        }
                    }
                }
                }
            // Alert record
            if(recordType == 21){
                int severity = TLSParser.getAlertSeverity(mTLS.getTlsRecordBuffer(),0);
                int desc = TLSParser.getAlertType(mTLS.getTlsRecordBuffer(),0);

                // Uses the same alert rules as the client pass: -2 after the cipher change,
                // otherwise only the first alert is kept.
                if(cipherSpecChanged){
                    if(tlsFlow.getServerAlertType() == -1){
                        tlsFlow.setServerAlert((byte) -2,(byte)-2);
                    }
                }else{
                    if(tlsFlow.getServerAlertSeverity() == -1 && tlsFlow.getServerAlertType() == -1) {
                        tlsFlow.setServerAlert((byte)severity,(byte)desc);
                    }
                }
            }

            mTLS.emptyRecordBuffer();

            if (bytesConsumed < payloadLen) {
                bytesConsumed += mTLS.tlsReadRecord(payload, bytesConsumed, payloadLen - bytesConsumed);
            }
        }
        if(tlsFlow != null) {
            // Marks only the server side ready; the client side is flagged by parseClientFlow.
            tlsFlow.setServerReadyForDatabase(true);
        }
    }
}
