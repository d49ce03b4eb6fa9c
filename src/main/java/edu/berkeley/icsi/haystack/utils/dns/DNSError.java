package edu.berkeley.icsi.haystack.utils.dns;

/**
 * A DNS message that cannot be decoded.
 */
public class DNSError extends Exception {
    public DNSError(String message) {
        super(message);
    }
}
