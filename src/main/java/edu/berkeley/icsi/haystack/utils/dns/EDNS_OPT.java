package edu.berkeley.icsi.haystack.utils.dns;

import java.nio.ByteBuffer;

public class EDNS_OPT extends DNSAnswer {

    boolean dnssecOk;

    public EDNS_OPT(int maxSize) {
        super(".", 41, 0);  // IANA DNS Parameters
        this.rclass = maxSize;
        this.dnssecOk = false;
    }

    public EDNS_OPT(int maxSize, boolean dnssecOk) {
        super(".", 41, 0);
        this.rclass = maxSize;
        this.dnssecOk = dnssecOk;
    }

    // 1 for owner, 2 for type, 2 for size, 1 for extended, 1 for version, 2 for flags, 2 for rdlength
    void writeRecord(ByteBuffer data, int offset) {
        // EDNS does not have a normal owner name.
        data.put(offset, (byte) 0);

        int pos = offset + 1;
        data.putShort(pos, (short) this.rtype);
        pos += 2;
        data.putShort(pos, (short) this.rclass);
        pos += 2;

        // Extended bits 8 / 24, version 8 / 24, flags (1 bit DO (DNSSEC OK)) / 15.
        // The DO bit is set when dnssecOk is.
        int flags = dnssecOk ? 0x1 << 15 : 0;
        data.putInt(pos, flags | (int) this.ttl);
        pos += 4;
        //TODO Add support for customized rdata info
        data.putShort(pos, (short) 0);
        this.unpackLen = 1 + 2 + 2 + 4 + 2;
    }
}
