/*
 * Parses one HTTP response from a byte slice that starts at pos: the status line, the headers and
 * a body. The body length comes from Content-Length, and only when that is missing, invalid or
 * negative from chunked framing and then from the next CRLF, for any status code. Offsets,
 * truncation and byteLength follow the same rules as HTTPRequest, so the caller can step from one
 * response to the next. A short status line, a non-numeric code or a header without a colon throws
 * HTTPResponseParseException.
 */
package edu.berkeley.icsi.haystack.protocolParsers.http;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HTTPResponse {

    private Map<String, String> headers = null;
    private Map<String, String> lowercaseHeaders = null;
    /**
     * Raw header line bytes with their CRLF, keyed by lowercase name; as in the other maps, a
     * repeated name keeps its last value.
     */
    private Map<String, byte[]> lowercaseRawHeaders = null;

    /**
     * The status line's first token, the numeric code and the third token.
     */
    private String http = null;
    private int code = -1;
    private String message = null;
    private byte[] body = null;

    private int byteLength = -1;
    private int bodyStartIndex = -1;

    private boolean truncated = false;

    public HTTPResponse(byte[] stream, int pos, int length) throws HTTPResponseParseException {
        // One character per byte, so string offsets are byte offsets into the stream.
        String str = new String(stream, pos, length, StandardCharsets.ISO_8859_1);

        // Lines keep their trailing CR, which trim removes; input made only of LFs splits into no
        // lines.
        String[] lines = str.split("\n");

        if (lines.length == 0) {
            throw new HTTPResponseParseException("Empty input \""+str+"\"");
        }

        int offset = 0;
        // first line, skipping leading blank lines
        int line = 0;
        String firstLine;
        String[] firstLineTokens;
        // For "HTTP/1.1 200 OK\r\n" offset becomes 17, just past the LF.
        do {
            // The last line may lack its line feed: the offset stays inside the slice.
            offset = Math.min(offset + lines[line].length() + 1, length);
            firstLine = lines[line].trim();
            firstLineTokens = firstLine.split("\\s+");
            line++;
        } while (line < lines.length && firstLine.equals(""));

        // parse the first line of the HTTP response
        if (firstLineTokens.length < 3) {
            // Three tokens are required, so "HTTP/1.1 204" with no reason phrase is rejected.
            // message holds only the first word of the reason, "Not" for "404 Not Found".
            throw new HTTPResponseParseException("Response line \""+firstLine+"\" can't be parsed.");
        }
        http = firstLineTokens[0].trim();
        try {
            code = Integer.parseInt(firstLineTokens[1].trim());
        } catch (NumberFormatException e) {
            // A non-integer code ends HTTPParser's response loop.
            throw new HTTPResponseParseException("Response code \""+firstLineTokens[1].trim()+"\" can't be parsed as an integer.");
        }
        message = firstLineTokens[2].trim();

        headers = new HashMap<String, String>();
        lowercaseHeaders = new HashMap<String, String>();
        lowercaseRawHeaders = new HashMap<String, byte[]>();
        
        // headers
        for ( ; line < lines.length; line++) {
            String headerLine = lines[line];
            int headerStart = offset;
            offset = Math.min(offset + headerLine.length() + 1, length);
            // The blank line is counted in offset, so bodyStartIndex points past it.
            if (headerLine.trim().equals("")) {
                break;
            }
            String[] headerLineTokens = headerLine.trim().split(":", 2);
            if (headerLineTokens.length < 2) {
                throw new HTTPResponseParseException("Response header \""+headerLine+"\" can't be parsed.");
            }

            String key = headerLineTokens[0].trim();
            String value = headerLineTokens[1].trim();
            headers.put(key, value);
            lowercaseHeaders.put(key.toLowerCase(), value);

            // The copy includes the line's CR and LF; "Server: x\r\n" gives 11 bytes.
            byte[] headerArr = new byte[offset-headerStart];
            System.arraycopy(stream, pos+headerStart, headerArr, 0, headerArr.length);
            lowercaseRawHeaders.put(key.toLowerCase(), headerArr);
        }

        bodyStartIndex = offset;
        
        // look for information about the response's body
        int contentLength = -1;

        String key = "content-length";
        String contentLengthVal = lowercaseHeaders.get(key);
        if (contentLengthVal != null) {
            try {
                // A malformed value gives -1 and sends parsing to the fallbacks below.
                contentLength = Integer.parseInt(contentLengthVal);
            } catch (NumberFormatException e) {
                contentLength = -1;
            }
        }

        if (contentLength < 0) {
            // look for a chunked transfer encoding
            key = "transfer-encoding";
            if (lowercaseHeaders.get(key) != null) {
                if (lowercaseHeaders.get(key).equalsIgnoreCase("chunked")) {
                    int chunkedPos = 0;
                    while (offset+chunkedPos < length) {
                        // get the next chunked line from the stream
                        String chunkedLine = new String(stream, pos+offset+chunkedPos, length-(offset+chunkedPos), StandardCharsets.ISO_8859_1);

                        // find the first line feed character
                        int lfIdx = chunkedLine.indexOf("\n", 0);
                        if (lfIdx == -1) {
                            break;
                        }

                        // find the line that contains the length
                        chunkedLine = chunkedLine.substring(0, lfIdx);
                        chunkedPos += chunkedLine.length() + 1;

                        // convert the hex string to integer
                        try {
                            int chunkLen = Integer.parseInt(chunkedLine.trim(), 16);
                            if (chunkLen < 0) {
                                break;
                            }
                            // For "5\r\nhello\r\n0\r\n\r\n" chunkedPos goes 3, 10, 13, 15. The cap
                            // keeps offset + chunkedPos within int range for a huge chunk size,
                            // which ends the loop.
                            chunkedPos = (int) Math.min(chunkedPos + chunkLen + 2L, (long) Integer.MAX_VALUE - offset);
                            // the zero-length chunk ends the body
                            if (chunkLen == 0) {
                                break;
                            }
                        } catch (Exception e) {
                            break;
                        }
                    }
                    // The body keeps the chunk framing; a scan that breaks off early gives only
                    // the bytes scanned, and 0 means no body.
                    contentLength = chunkedPos;
                }
            }


            // look for a CRLF as an indication of the end of the body
            if (contentLength < 0) {
                // The body runs up to the next CRLF; a CRLF right at offset leaves no body.
                int newLineBodyEnd = str.indexOf("\r\n", offset);
                // if there are > 0 characters before the newline, include those as the body
                if (newLineBodyEnd > offset) {
                    contentLength = newLineBodyEnd - offset;
                }
            }

        }

        if (contentLength > 0) {
            // The room left in the slice, pos + length - bodyStart, equals length - offset.
            int bodyStart = pos + offset;
            // Check if the body extends past the end of the slice
            if ( contentLength > pos + length - bodyStart) {
                truncated = true;
                contentLength = pos + length - bodyStart;
            }
            body = new byte[contentLength];
            // copy the body bytes
            System.arraycopy(stream,bodyStart,body,0,body.length);
            offset += contentLength;
        }
        // Counts the raw body, so the caller's next parse starts right after it.
        byteLength = offset;
    }

    public byte[] getBody() {
        return body;
    }

    public int getBodyStartIndex() {
        return bodyStartIndex;
    }

    public int getByteLength() {
        return byteLength;
    }

    public int getCode() {
        return code;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getHttp() {
        return http;
    }

    public Map<String, String> getLowercaseHeaders() {
        return lowercaseHeaders;
    }

    public Map<String, byte[]> getLowercaseRawHeaders() {
        return lowercaseRawHeaders;
    }

    /**
     * Returns the status line's third token.
     */
    public String getPath() {
        return message;
    }

    public boolean isTruncated() {
        return truncated;
    }

    /**
     * Inner exception thrown for every rejected input, and caught by HTTPParser.
     */
    class HTTPResponseParseException extends Exception {
        public HTTPResponseParseException(String e) {
            super(e);
        }
    }

}
