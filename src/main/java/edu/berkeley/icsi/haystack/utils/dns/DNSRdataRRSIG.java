/*
 * Parses RRSIG rdata: an 18-byte fixed header, then the signer name, then a signature filling the
 * rest of rdlength. It prints them all as one text line. The 32-bit TTL and time fields are kept
 * in longs, so unsigned values above 2^31 stay positive.
 */
package edu.berkeley.icsi.haystack.utils.dns;

import android.util.Base64;

import java.nio.ByteBuffer;

public class DNSRdataRRSIG extends DNSRdata {

    int typeCovered;
    int algorithm;
    int labels;
    long originalTtl;
    long expiration;
    long inception;
    int keyTag;
    String signerName;
    byte signature[];

    public DNSRdataRRSIG(ByteBuffer data, int offset, int rdlength) throws DNSError {
        this.typeCovered = data.getShort(offset);
        if (this.typeCovered < 0)
            this.typeCovered = this.typeCovered & 0xffff;

        this.algorithm = data.get(offset + 2);
        if (this.algorithm < 0)
            this.algorithm = this.algorithm & 0xff;

        this.labels = data.get(offset + 3);
        if (this.labels < 0)
            this.labels = this.labels & 0xff;

        this.originalTtl = data.getInt(offset + 4);
        if (this.originalTtl < 0)
            this.originalTtl = this.originalTtl & 0xffffffffL;

        this.expiration = data.getInt(offset + 8);
        if (this.expiration < 0)
            this.expiration = this.expiration & 0xffffffffL;

        this.inception = data.getInt(offset + 12);
        if (this.inception < 0)
            this.inception = this.inception & 0xffffffffL;

        this.keyTag = data.getShort(offset + 16);
        if (this.keyTag < 0)
            this.keyTag = this.keyTag & 0xffff;

        // The signer name may be a compression pointer, in which case signer.length is 2 and the
        // name text comes from elsewhere in the packet.
        NamepackerData signer = Utils.unpack(data, offset + 18, 0);
        String signerName = signer.data;
        this.signerName = signerName;

        // The name's length on the wire, which its dotted text is one byte short of.
        int signatureLength = rdlength - 18 - signer.length;
        // For example, rdlength 150 with an uncompressed signer "example.com" (13 wire bytes)
        // leaves 119 signature bytes. A negative length, or one that runs past the buffer limit,
        // raises DNSError.
        if (signatureLength < 0 || offset + 18 + signer.length + signatureLength > data.limit())
            throw new DNSError("Invalid RRSIG length");

        this.signature = new byte[signatureLength];

        for (int i = 0; i < this.signature.length; i++)
            this.signature[i] = data.get(offset + 18 + signer.length + i);
    }

    public String print() {
        return "RRSIG " + this.repr();
    }

    String repr() {
        // The signer name gets a trailing dot, and the signature is encoded with Base64 flag 0
        // (Base64.DEFAULT), which wraps long output with newlines.
        String line = Utils.rtypeName(this.typeCovered) + " " +
                this.algorithm + " " +
                this.labels + " " +
                this.originalTtl + " " +
                this.expiration + " " +
                this.inception + " " +
                this.keyTag + " " +
                this.signerName + ". " +
                Base64.encodeToString(this.signature, 0);

        return line;
    }
}
