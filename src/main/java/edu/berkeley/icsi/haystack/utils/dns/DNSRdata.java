package edu.berkeley.icsi.haystack.utils.dns;

/**
 * The data part of a resource record. Subclasses decode one record type.
 */
public class DNSRdata {

    public DNSRdata() {
    }

    public String print() {
        return repr();
    }

    String repr() {
        return "";
    }
}
