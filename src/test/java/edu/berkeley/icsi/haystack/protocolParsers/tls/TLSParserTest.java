/*
 * Builds minimal TLS handshake records by hand and checks TLSParser's reading of a ServerHello's
 * cipher suite and of a certificate list. It also checks how TLSFlowBuffer joins a record that
 * arrives split across two reads.
 */
package edu.berkeley.icsi.haystack.protocolParsers.tls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TLSParserTest {

    /** A ServerHello record choosing TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 (0xc02f), session id of 2 bytes. */
    private static byte[] serverHello() {
        // bodyLen is 40, so the record is 49 bytes: 5 record header bytes, 4 handshake header
        // bytes, then the body. r[4] holds 44 and r[8] holds 40.
        int bodyLen = 2 + 32 + 1 + 2 + 2 + 1;
        byte[] r = new byte[5 + 4 + bodyLen];
        r[0] = 22; r[1] = 3; r[2] = 3; r[4] = (byte) (4 + bodyLen);
        r[5] = 2; r[8] = (byte) bodyLen;
        r[9] = 3; r[10] = 3;
        // Index 43 = 9 + 2 + 32 holds the session id length, so the id fills 44 and 45 and the
        // suite lands at 46 and 47.
        r[43] = 2;
        r[46] = (byte) 0xc0; r[47] = 0x2f;
        return r;
    }

    @Test(expected = TLSParser.TlsParseException.class)
    public void truncatedServerHelloIsRefused() throws Exception {
        byte[] hello = serverHello();
        // A 45-byte slice ends at index 44, before the second id byte and the suite, so the parser
        // must throw TlsParseException rather than read past the slice.
        TLSParser.exctractCipherSuiteFromServerHello(hello, 0, 45);
    }

    @Test
    public void certificateListSplitsIntoEncodings() {
        // A total length of 9, then entries of 2 and 1 bytes, each behind a three-byte length: 3 +
        // 2 + 3 + 1 = 9.
        byte[] list = {0, 0, 9, 0, 0, 2, 7, 8, 0, 0, 1, 9};
        byte[] record = new byte[9 + list.length];
        // The record length is 4 + 12 = 16 and the handshake body length is 12, so getCertificates
        // must return exactly the list bytes.
        record[0] = 22; record[4] = (byte) (4 + list.length);
        record[5] = 11; record[8] = (byte) list.length;
        System.arraycopy(list, 0, record, 9, list.length);
        byte[] certs = TLSParser.getCertificates(record, 0);
        assertArrayEquals(list, certs);
        byte[][] each = TLSParser.getCertificatesAsArray(certs, 0, certs.length);
        assertArrayEquals(new byte[]{7, 8}, each[0]);
        assertArrayEquals(new byte[]{9}, each[1]);
    }

    @Test
    public void recordSplitAcrossReadsIsReassembled() {
        byte[] hello = serverHello();
        TLSFlowBuffer buffer = new TLSFlowBuffer();
        // Three bytes are fewer than the 5-byte record header, so all of them are taken and no
        // full record exists yet.
        int used = buffer.tlsReadRecord(hello, 0, 3);
        assertEquals(3, used);
        assertFalse(buffer.fullRecordInBuffer());
        buffer.tlsReadRecord(hello, 3, hello.length - 3);
        assertTrue(buffer.fullRecordInBuffer());
        // The joined record's byte at index 5 must read back as the 2 that serverHello set.
        assertEquals(2, TLSParser.getHandshakeType(buffer.getTlsRecordBuffer(), 0));
    }
}
