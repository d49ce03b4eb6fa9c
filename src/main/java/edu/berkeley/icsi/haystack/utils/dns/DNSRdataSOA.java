/*
 * Parses SOA rdata into the primary server name, the mailbox name, and the 32-bit serial, refresh,
 * retry and expire values, then renders them as text.
 */
package edu.berkeley.icsi.haystack.utils.dns;

import java.nio.ByteBuffer;

public class DNSRdataSOA extends DNSRdata {

    String mname;
    String rname;
    long serial;
    long refresh;
    long retry;
    long expire;

    public DNSRdataSOA(ByteBuffer data, int offset, int rdlength) throws DNSError {

        NamepackerData np = Utils.unpack(data, offset, 0);
        this.mname = np.data;
        // The second name starts right after the first name's wire bytes, which number only two
        // when the first name is a compression pointer.
        NamepackerData rnameNp = Utils.unpack(data, offset + np.length, 0);
        this.rname = rnameNp.data;

        // The four 32-bit counters need 16 bytes after both names. If fewer remain, DNSError is
        // raised before any read can run past the limit.
        if (offset + np.length + rnameNp.length + 16 > data.limit())
            throw new DNSError("Truncated SOA record");

        this.serial = data.getInt(offset + np.length + rnameNp.length);
        if (this.serial < 0)
            this.serial = this.serial & 0xffffffffL;
        this.refresh = data.getInt(offset + np.length + rnameNp.length + 4);
        if (this.refresh < 0)
            this.refresh = this.refresh & 0xffffffffL;

        this.retry = data.getInt(offset + np.length + rnameNp.length + 8);
        if (this.retry < 0)
            this.retry = this.retry & 0xffffffffL;

        this.expire = data.getInt(offset + np.length + rnameNp.length + 12);
        if (this.expire < 0)
            this.expire = this.expire & 0xffffffffL;
    }

    String repr() {
        return this.mname + ". " +
                this.rname + ". " +
                this.serial + " " +
                this.refresh + " " +
                this.retry + " " +
                this.expire;
    }
}
