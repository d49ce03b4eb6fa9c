/*
 * Wraps rdata text that was formatted elsewhere; print returns it unchanged.
 */
package edu.berkeley.icsi.haystack.utils.dns;

public class DNSRdataReference extends DNSRdata {

    public String rdata;

    public DNSRdataReference(String rdata) {
        this.rdata = rdata;
    }

    public String print() {
        return this.rdata;
    }
}
