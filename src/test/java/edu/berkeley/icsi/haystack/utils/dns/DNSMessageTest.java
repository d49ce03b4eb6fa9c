/*
 * Parses hand-built DNS wire messages and checks the questions and answers read back from them. It
 * also checks that truncation and a self-pointing name raise DNSError, and that the service's
 * batch handler still caches a good response placed after a malformed one. The response helper
 * lays out a 12-byte header, one question and three answers whose names are compression pointers
 * to the question name.
 */
package edu.berkeley.icsi.haystack.utils.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.berkeley.icsi.haystack.services.GlobalState;
import edu.berkeley.icsi.haystack.services.TrafficAnalyzerService;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class DNSMessageTest {

    /** A response to "www.example.com" A/AAAA: a CNAME, then an A and an AAAA with compressed names. */
    private static byte[] response(int qtype) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Header: id 0x1234, flags 0x8180, one question, three answers, no authority or additional
        // records.
        byte[] header = {0x12, 0x34, (byte) 0x81, (byte) 0x80, 0, 1, 0, 3, 0, 0, 0, 0};
        b.write(header, 0, header.length);
        // The question name starts at offset 12 and takes 17 bytes, so its example label begins at
        // offset 16.
        byte[] qname = {3, 'w', 'w', 'w', 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 3, 'c', 'o', 'm', 0};
        b.write(qname, 0, qname.length);
        b.write(0); b.write(qtype); b.write(0); b.write(1);
        // CNAME www.example.com -> cdn.example.com (cdn + pointer to offset 16, "example.com")
        byte[] cname = {(byte) 0xc0, 12, 0, 5, 0, 1, 0, 0, 0, 60, 0, 6, 3, 'c', 'd', 'n', (byte) 0xc0, 16};
        b.write(cname, 0, cname.length);
        // TTL bytes 0,0,1,0 give 256, followed by four bytes of address data.
        byte[] a = {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 1, 0, 0, 4, 93, (byte) 184, (byte) 216, 34};
        b.write(a, 0, a.length);
        // TTL 30, then sixteen bytes of address data.
        byte[] aaaa = {(byte) 0xc0, 12, 0, 28, 0, 1, 0, 0, 0, 30, 0, 16,
                0x20, 0x01, 0x0d, (byte) 0xb8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
        b.write(aaaa, 0, aaaa.length);
        return b.toByteArray();
    }

    @Test
    public void parsesQuestionsAndCompressedAnswers() throws Exception {
        DNSMessage msg = new DNSMessage(response(1));
        assertEquals("www.example.com", msg.getDNSQuestions()[0].getQName());
        assertEquals("A", msg.getDNSQuestions()[0].getRRType());
        DNSAnswer[] answers = msg.getDNSAnswer();
        assertEquals("CNAME", answers[0].getRecordType());
        assertEquals("cdn.example.com", answers[0].getRRData());
        assertEquals("A", answers[1].getRecordType());
        assertEquals("93.184.216.34", answers[1].getRRData());
        assertEquals(256, answers[1].getTTL());
        assertEquals("AAAA", answers[2].getRecordType());
        assertEquals("2001:db8:0:0:0:0:0:1", answers[2].getRRData());
        assertEquals(30, answers[2].getTTL());
    }

    @Test
    public void aQueryWithoutAnswersHasNullAnswers() throws Exception {
        // 12 header bytes, 17 name bytes and 4 bytes for type and class keep just the question;
        // clearing byte 7 sets the answer count to zero.
        byte[] query = Arrays.copyOf(response(1), 12 + 17 + 4);
        query[7] = 0;
        assertNull(new DNSMessage(query).getDNSAnswer());
    }

    @Test(expected = DNSError.class)
    public void truncatedMessageRaisesDNSError() throws Exception {
        // Cutting five bytes drops the end of the sixteen-byte AAAA address, while the header
        // still promises three answers.
        byte[] full = response(28);
        new DNSMessage(Arrays.copyOf(full, full.length - 5));
    }

    @Test(expected = DNSError.class)
    public void compressionLoopRaisesDNSError() throws Exception {
        byte[] msg = response(1);
        // A pointer at offset 12 that points to offset 12 would make the name refer to itself
        // without end.
        msg[12] = (byte) 0xc0;
        msg[13] = 12;
        new DNSMessage(msg);
    }

    @Test
    public void aSignatureFollowsItsSignersNameOnTheWire() throws Exception {
        byte[] question = Arrays.copyOf(response(1), 12 + 17 + 4);
        // Sets the answer count to one for the single RRSIG record appended below.
        question[7] = 1;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(question, 0, question.length);
        // RRSIG over A, signed by example.com: 18 fixed bytes, the name (13 bytes), 4 signature bytes
        byte[] rrsig = {(byte) 0xc0, 12, 0, 46, 0, 1, 0, 0, 0, 60, 0, 35,
                0, 1, 8, 2, 0, 0, 0, 60, 0, 0, 0, 1, 0, 0, 0, 0, 0, 7,
                7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 3, 'c', 'o', 'm', 0, 1, 2, 3, 4};
        b.write(rrsig, 0, rrsig.length);
        String data = new DNSMessage(b.toByteArray()).getDNSAnswer()[0].getRRData();
        // The signature bytes 1,2,3,4 are AQIDBA== in Base64; the data is also passed as the
        // failure message.
        assertTrue(data, data.contains("example.com. AQIDBA=="));
    }

    @Test
    public void aMalformedResponseDoesNotHideTheOnesAfterIt() {
        // The cache is static and shared between tests, so it is emptied first.
        GlobalState.dnsTrafficCache.clear();
        ArrayList<byte[]> payloads = new ArrayList<>();
        // Three bytes are shorter than a 12-byte DNS header.
        payloads.add(new byte[] {1, 2, 3});
        payloads.add(response(1));
        TrafficAnalyzerService.processDnsResponses(payloads, 1000, 0);
        assertEquals("www.example.com", GlobalState.dnsTrafficCache.get("93.184.216.34").getFQDN());
    }
}
