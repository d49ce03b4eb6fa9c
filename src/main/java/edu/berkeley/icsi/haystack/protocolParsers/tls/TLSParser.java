package edu.berkeley.icsi.haystack.protocolParsers.tls;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads fields of TLS records. Every offset points at the start of a record: its 5-byte header
 * (type, version, length) followed by the record body.
 */
public class TLSParser {

    public static class TlsParseException extends Exception {
        public TlsParseException(String message) {
            super(message);
        }
    }

    public static int getRecordType(byte[] buf, int offset) {
        return buf[offset] & 0xff;
    }

    /** The whole record's length, header included. */
    public static int getRecordLength(byte[] buf, int offset) {
        return 5 + (((buf[offset + 3] & 0xff) << 8) | (buf[offset + 4] & 0xff));
    }

    public static int getHandshakeType(byte[] buf, int offset) {
        return buf[offset + 5] & 0xff;
    }

    public static int getAlertSeverity(byte[] buf, int offset) {
        return buf[offset + 5] & 0xff;
    }

    public static int getAlertType(byte[] buf, int offset) {
        return buf[offset + 6] & 0xff;
    }

    /** The name of the cipher suite a ServerHello record chose, or its hex code if unnamed. */
    public static String exctractCipherSuiteFromServerHello(byte[] buf, int offset, int recordLength)
            throws TlsParseException {
        // handshake header (4), version (2), random (32), then the session id with its length
        int sidLenPos = offset + 5 + 4 + 2 + 32;
        if (getHandshakeType(buf, offset) != 2 || sidLenPos >= offset + recordLength) {
            throw new TlsParseException("Not a ServerHello");
        }
        int cipherPos = sidLenPos + 1 + (buf[sidLenPos] & 0xff);
        if (cipherPos + 2 > offset + recordLength) {
            throw new TlsParseException("Truncated ServerHello");
        }
        int code = ((buf[cipherPos] & 0xff) << 8) | (buf[cipherPos + 1] & 0xff);
        String name = TLSConstants.cipherMap.get(code);
        return name != null ? name : String.format("0x%04x", code);
    }

    /**
     * The certificate list of a Certificate handshake record: 3 bytes of total length, then each
     * certificate as 3 bytes of length and its DER encoding. Null when the record is too short.
     */
    public static byte[] getCertificates(byte[] buf, int offset) {
        int listPos = offset + 5 + 4;
        if (getHandshakeType(buf, offset) != 11 || listPos + 3 > buf.length) {
            return null;
        }
        int total = 3 + readInt3(buf, listPos);
        if (total > getRecordLength(buf, offset) - 9 || listPos + total > buf.length) {
            return null;
        }
        byte[] certs = new byte[total];
        System.arraycopy(buf, listPos, certs, 0, total);
        return certs;
    }

    /** Splits a certificate list into the DER encodings; a slot is null where one is cut short. */
    public static byte[][] getCertificatesAsArray(byte[] certs, int offset, int length) {
        int end = offset + length;
        ArrayList<byte[]> out = new ArrayList<>();
        for (int pos = offset + 3; pos + 3 <= end; pos += 3 + readInt3(certs, pos)) {
            int len = readInt3(certs, pos);
            out.add(pos + 3 + len <= end ? Arrays.copyOfRange(certs, pos + 3, pos + 3 + len) : null);
        }
        return out.toArray(new byte[out.size()][]);
    }

    public static byte[] intTo3Bytes(int value) {
        return new byte[]{(byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private static int readInt3(byte[] buf, int pos) {
        return ((buf[pos] & 0xff) << 16) | ((buf[pos + 1] & 0xff) << 8) | (buf[pos + 2] & 0xff);
    }
}
