/*
 * Splits the byte streams of a captured flow into successive HTTP requests or responses, and uses
 * the decrypted streams when the flow is TLS. Each message is parsed by HTTPRequest or
 * HTTPResponse starting at the current position, and the position then advances by that message's
 * byteLength. Chunked, gzip and deflate bodies are decoded, and the header bytes plus the decoded
 * body are appended to the flow's processed stream. The raw lines of headers in safeHeaders are
 * appended to the flow's header text. Parsing of a stream stops at the first message that fails to
 * parse.
 */
package edu.berkeley.icsi.haystack.protocolParsers.http;

import edu.berkeley.icsi.haystack.utils.FlowEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class HTTPParser {

	private static final boolean DEBUG = false;
	private static final String TAG = "Haystack.HTTPParser";
	
	/**
	 * Header names are compared with equalsIgnoreCase in recordHeaders; only headers named here
	 * have their raw lines copied into the flow's header text.
	 */
	private static final String[] safeHeaders = {
		"Accept",
		"Accept-Charset",
		"Accept-Encoding",
		"Accept-Language",
		"Age",
		"Cache-Control",
		"Connection",
		"Content-Encoding",
		"Content-Length",
		"Content-Type",
		"DNT",
		"Host",
		"Referrer",
		"Strict-Transport-Security",
		"Transfer-Encoding",
		"TSV",
		"User-Agent",
		"Upgrade",
		"Upgrade-Insecure-Requests",
		"X-ATT-DeviceId",
		"X-Cache",
		"X-Content-Security-Policy",
		"X-Correlation-ID",
		"X-Powered-By",
		"X-Request-ID",
		"X-Requested-With",
		"X-XSS-Protection"
	};

    /**
     * Decompresses a whole gzip body in memory. It returns null on any exception, including
     * truncated or non-gzip input, so callers keep the original body and any partial output is
     * discarded.
     */
    public static byte[] getGunzipped(byte[] gzipped) {
        try {
            GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(gzipped));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while((len = gis.read(buf)) > 0)
            {
                baos.write(buf, 0, len);
            }

            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Inflates raw deflate data, because Inflater(true) expects no zlib header or checksum. The
     * input length doubles as the stream's buffer size, and any exception gives null.
     */
    public static byte[] getInflated(byte[] deflated) {
        try {
            InflaterInputStream iis = new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true), deflated.length);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = iis.read(buf)) > 0) {
                baos.write(buf, 0, len);
            }
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes chunked framing, where each hex size line is followed by that many data bytes and a
     * CRLF. For "5\r\nhello\r\n0\r\n\r\n": size 5, pos 3, "hello" copied, pos 10; size 0 copies
     * nothing, pos 15, loop ends; the result is the 5 bytes "hello". It returns null when no data
     * bytes were copied.
     */
    public static byte[] getUnchunked(byte[] chunked) {
        // Dropping the framing means the output can never exceed the input, so an input-sized
        // buffer suffices.
        byte[] unchunked = new byte[chunked.length];
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets.
        String chunkedStr = new String(chunked, StandardCharsets.ISO_8859_1);
        int chunkedPos = 0, unchunkedPos = 0;
        while (chunkedPos < chunked.length) {
            // find the first line feed character
            int lfIdx = chunkedStr.indexOf("\n", chunkedPos);
            if (lfIdx == -1) {
                break;
            }

            String lineStr = new String(chunked, chunkedPos, lfIdx - chunkedPos, StandardCharsets.ISO_8859_1);
            chunkedPos += lineStr.length() + 1;

            // convert the hex string to integer
            int chunkLen;
            try {
                // trim removes the CR before the LF. A size line that isn't plain hex ends
                // decoding and keeps what was copied so far.
                chunkLen = Integer.parseInt(lineStr.trim(), 16);
            } catch (Exception e) {
                break;
            }

            // copy chunk content to the new byte array
            if (chunkLen < 0 || chunkLen > unchunked.length - unchunkedPos || chunkLen > chunked.length - chunkedPos) {
                // This stops instead of copying past either buffer, for example when a chunk
                // declares more bytes than remain.
                break;
            }
            System.arraycopy(chunked, chunkedPos, unchunked, unchunkedPos, chunkLen);
            unchunkedPos += chunkLen;

            // The extra 2 skips the CRLF that follows the chunk data.
            chunkedPos += chunkLen + 2;
        }

        // The buffer is trimmed to the bytes actually written.
        byte[] finalUnchunked = null;
        if (unchunkedPos > 0) {
            finalUnchunked = new byte[unchunkedPos];
            System.arraycopy(unchunked, 0, finalUnchunked, 0, unchunkedPos);
        }

        return finalUnchunked;
    }

    public static boolean isHttp(FlowEntry flow) {
        return true;
    }

	// get the HTTP request descriptions
	public static ArrayList<HTTPRequest> parseRequests(FlowEntry flow) {
        // Returns null, not an empty list, for a TLS flow that hasn't been decrypted. Otherwise it
        // returns every request parsed before the first failure and writes into the flow as it
        // goes.
        ArrayList<HTTPRequest> httpRequests = new ArrayList<>();

        byte[] assembledOutStream;
        int assembledOutStreamLen;
        if (flow.isTls) {
            if (!flow.hasDecrypted) {
                return null;
            }
            assembledOutStream = flow.getAssembledDecryptedOutStream();
            // For decrypted TLS the length comes from storedDecryptedOutLength instead of the
            // array length, so only that many bytes are parsed.
            assembledOutStreamLen = flow.storedDecryptedOutLength;
        } else {
            assembledOutStream = flow.getAssembledOutStream();
            assembledOutStreamLen = assembledOutStream.length;
        }

        int pos = 0;

        // offset in HTTPRequest starts at least at 1 for a non-empty slice, so each successful
        // parse advances pos by at least one byte and the loop always progresses.
        while (pos < assembledOutStreamLen) {
            try {
                HTTPRequest httpRequest = new HTTPRequest(assembledOutStream, pos, assembledOutStreamLen - pos);
                httpRequests.add(httpRequest);
                // body is null when the request carried none, and every decoding step below is
                // skipped for a null body.
                byte[] body = httpRequest.getBody();

                // check if the body is encoded with chunked transfer encoding
                if (body != null && httpRequest.getLowercaseHeaders().containsKey("transfer-encoding")) {
                    // Unchunking runs first so the gzip and deflate checks see the payload instead
                    // of the size lines. If unchunking yields nothing, the framed body is kept.
                    if (httpRequest.getLowercaseHeaders().get("transfer-encoding").equalsIgnoreCase("chunked")) {
                        byte[] unchunked = getUnchunked(body);
                        if (unchunked != null) {
                            body = unchunked;
                        }
                    }
                }

                // check if the body is encoded with Gzip
                if (body != null && body.length > 2) {
                    // Gzip is recognised by its magic bytes 0x1f 0x8b, whatever the
                    // Content-Encoding header says.
                    if (body[0] == (byte) 0x1f && body[1] == (byte) 0x8b) {
                        byte[] unGunzipped = getGunzipped(body);
                        if (unGunzipped != null) {
                            body = unGunzipped;
                        }
                    }
                }

                // check if the body is deflated
                if (body != null && body.length > 2) {
                    // Deflate, by contrast, is recognised only from the Content-Encoding header.
                    String encoding =  httpRequest.getLowercaseHeaders().get("content-encoding");
                    if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
                        byte[] inflated = getInflated(body);
                        if (inflated != null) {
                            body = inflated;
                        }
                    }
                }

                // store the headers and the processed body
                if (body != null) {
                    // The stored copy is the original header bytes, from pos up to bodyStartIndex,
                    // followed by the decoded body. Its length therefore differs from byteLength
                    // whenever the body was decoded.
                    byte[] request = new byte[httpRequest.getBodyStartIndex() + body.length];
                    System.arraycopy(assembledOutStream, pos, request, 0, httpRequest.getBodyStartIndex());
                    System.arraycopy(body, 0, request, httpRequest.getBodyStartIndex(), body.length);
                    flow.addToProcessedOutStream(request);
                } else {
                    // With no body, the request's raw bytes are stored as they are.
                    byte[] request = new byte[httpRequest.getByteLength()];
                    System.arraycopy(assembledOutStream, pos, request, 0, httpRequest.getByteLength());
                    flow.addToProcessedOutStream(request);
                }

                if (httpRequest.getLowercaseRawHeaders().size() > 0) {
                    // Matching raw header lines, with their line terminators, are appended to the
                    // flow's request header text.
                    String request_hdr = recordHeaders(httpRequest.getLowercaseRawHeaders());
                    flow.http_request_hdr += request_hdr;
                }
                // byteLength counts the raw, still-encoded body, so pos lands on the next request
                // in the assembled stream.
                pos += httpRequest.getByteLength();

            } catch (HTTPRequest.HTTPRequestParseException e) {
                break;
            }
        }

		return httpRequests;
	}

    // get the HTTP response descriptions
    public static ArrayList<HTTPResponse> parseResponses(FlowEntry flow) {
        // Works like parseRequests on the inbound stream, writing to the processed in stream and
        // to http_response_hdr. It returns null for a TLS flow that hasn't been decrypted.
        ArrayList<HTTPResponse> httpResponses = new ArrayList<>();

        // select the appropriate stream and length depending on if TLS was decrypted
        byte[] assembledInStream;
        int assembledInStreamLen;
        if (flow.isTls) {
            if (!flow.hasDecrypted) {
                return null;
            }
            assembledInStream = flow.getAssembledDecryptedInStream();
            assembledInStreamLen = flow.storedDecryptedInLength;
        } else {
            assembledInStream = flow.getAssembledInStream();
            assembledInStreamLen = assembledInStream.length;
        }

        int pos = 0;

        // Each parse advances pos by at least one byte, and a parse exception ends the loop.
        while (pos < assembledInStreamLen) {
            try {
                HTTPResponse httpResponse = new HTTPResponse(assembledInStream, pos, assembledInStreamLen - pos);
                httpResponses.add(httpResponse);
                byte[] body = httpResponse.getBody();

                // check if the body is encoded with chunked transfer encoding
                if (body != null && httpResponse.getLowercaseHeaders().containsKey("transfer-encoding")) {
                    if (httpResponse.getLowercaseHeaders().get("transfer-encoding").equalsIgnoreCase("chunked")) {
                        byte[] unchunked = getUnchunked(body);
                        if (unchunked != null) {
                            body = unchunked;
                        }
                    }
                }

                // check if the body is encoded with Gzip
                if (body != null && body.length > 2) {
                    // Gzip is detected by its magic bytes here too, independent of the headers.
                    if (body[0] == (byte) 0x1f && body[1] == (byte) 0x8b) {
                        byte[] unGunzipped = getGunzipped(body);
                        if (unGunzipped != null) {
                            body = unGunzipped;
                        }
                    }
                }

                // check if the body is deflated
                if (body != null && body.length > 2) {
                    String encoding =  httpResponse.getLowercaseHeaders().get("content-encoding");
                    if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
                        byte[] inflated = getInflated(body);
                        if (inflated != null) {
                            body = inflated;
                        }
                    }
                }


                // store the headers and the processed body
                if (body != null) {
                    // The stored copy is the header bytes followed by the decoded body, as for
                    // requests.
                    byte[] response = new byte[httpResponse.getBodyStartIndex() + body.length];
                    System.arraycopy(assembledInStream, pos, response, 0, httpResponse.getBodyStartIndex());
                    System.arraycopy(body, 0, response, httpResponse.getBodyStartIndex(), body.length);
                    flow.addToProcessedInStream(response);
                } else {
                    byte[] response = new byte[httpResponse.getByteLength()];
                    System.arraycopy(assembledInStream, pos, response, 0, httpResponse.getByteLength());
                    flow.addToProcessedInStream(response);
                }

                if ( httpResponse.getLowercaseRawHeaders() .size() > 0) {
                    String response_hdr = recordHeaders( httpResponse.getLowercaseRawHeaders());
                    flow.http_response_hdr += response_hdr;
                }
                pos += httpResponse.getByteLength();

            } catch (HTTPResponse.HTTPResponseParseException e) {
                break;
            }
        }

        return httpResponses;
    }
		
	/**
	 * Concatenates the raw lines of headers whose names match safeHeaders, ignoring case. The
	 * order follows the map's iteration order, and a null map gives an empty string.
	 */
	private static String recordHeaders(Map<String, byte[]> index) {
		String headers  = "";
		if(index == null){
			return "";
		}

		for (Map.Entry<String, byte[]> entry : index.entrySet()) {
		for(String safeHeader : safeHeaders){
		  if (entry.getKey().equalsIgnoreCase(safeHeader)) {
		   headers += new String(entry.getValue());
		  }
		}
		}    
		  return headers;
	}

}
