/*
 * Feeds hand-written HTTP text into a FlowEntry's outgoing and incoming payloads and parses it
 * with HTTPParser. The tests cover chunked bodies, byte-based offsets for non-ASCII text, and
 * messages cut off in their headers or body. flow() builds one flow per test, with the request
 * text as the outgoing payload and the response text as the incoming one. The last test also
 * builds an HTTPResponse directly over a slice of a larger buffer.
 */
package edu.berkeley.icsi.haystack.protocolParsers.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.berkeley.icsi.haystack.utils.FlowEntry;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/** HTTP requests and responses read from a flow's streams as the traffic analyser reads them. */
public class HTTPParserTest {

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static FlowEntry flow(String out, String in) {
        FlowEntry flow = new FlowEntry(6, 40000, "10.1.1.1", 80, 1000);
        flow.addOutPayload(bytes(out));
        flow.addInPayload(bytes(in));
        return flow;
    }

    @Test
    public void chunkedBodiesEndAtTheZeroChunkAndKeepTheirBytes() {
        // Chunk sizes count UTF-8 bytes: "été" is 5 bytes because each é takes two, so counting
        // characters would give 3 and miss the chunk boundary. Parsing must stop at the 0 chunk so
        // that the GET after it comes out as a second request.
        FlowEntry flow = flow("POST /a HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "5\r\n\u00e9t\u00e9\r\n3\r\nabc\r\n0\r\n\r\nGET /b HTTP/1.1\r\nHost: x\r\n\r\n", "");
        ArrayList<HTTPRequest> requests = HTTPParser.parseRequests(flow);
        assertEquals(2, requests.size());
        assertEquals("/b", requests.get(1).getPath());
        // The processed stream keeps the de-chunked body, with size lines and chunk line breaks
        // gone, directly before the next request.
        assertTrue(flow.getProcessedOutString().contains("\r\n\r\n\u00e9t\u00e9abcGET /b"));
    }

    @Test
    public void offsetsCountBytesNotCharacters() {
        // The ü in each X-Name header makes that header one byte longer than its character count,
        // so a body offset taken from characters would be off by one.
        FlowEntry flow = flow("POST /e HTTP/1.1\r\nX-Name: J\u00fcrgen\r\nContent-Length: 5\r\n\r\nhello",
                "HTTP/1.1 200 OK\r\nX-Name: J\u00fcrgen\r\n\r\ncaf\u00e9\r\n");
        assertArrayEquals(bytes("hello"), HTTPParser.parseRequests(flow).get(0).getBody());
        assertArrayEquals(bytes("caf\u00e9"), HTTPParser.parseResponses(flow).get(0).getBody());
    }

    @Test
    public void aMessageCutInItsHeadersOrBodyStaysInsideItsSlice() throws Exception {
        // the last header has no line feed
        FlowEntry flow = flow("GET /f HTTP/1.1\r\nHost: x", "HTTP/1.1 200 OK\r\nContent-Length: 5");
        assertEquals(1, HTTPParser.parseRequests(flow).size());
        assertEquals(1, HTTPParser.parseResponses(flow).size());
        // a body declared longer than the slice, with other bytes after the slice
        String response = "HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc";
        // The response text is 42 bytes (17 + 20 + 2 + 3). The buffer adds eight X bytes and is
        // padded to 64, so there are bytes past the slice that the parser could wrongly read.
        byte[] buffer = Arrays.copyOf(bytes(response + "XXXXXXXX"), 64);
        HTTPResponse cut = new HTTPResponse(buffer, 0, response.length());
        // With a 42-byte slice the body holds only 3 of the 10 declared bytes, and none of the X
        // bytes after the slice.
        assertArrayEquals(bytes("abc"), cut.getBody());
        assertTrue(cut.isTruncated());
        // A 49-byte slice covers "abc" plus seven X bytes, which is the full 10 declared, so the
        // response is not truncated.
        assertFalse(new HTTPResponse(buffer, 0, response.length() + 7).isTruncated());
    }
}
