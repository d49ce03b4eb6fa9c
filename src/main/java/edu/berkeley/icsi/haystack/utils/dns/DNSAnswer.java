/*
 * Decodes one resource record from a wrapped DNS message: the owner name comes from Utils.unpack,
 * a fixed 10-byte block then gives type, class, TTL and data length, and the type picks which
 * DNSRdata subclass reads the data. DNSMessage adds unpackLen to its offset to reach the next
 * record, so that value must cover every byte the record takes.
 */
package edu.berkeley.icsi.haystack.utils.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * One resource record of the answer, authority or additional section.
 */
public class DNSAnswer {
    String name;
    int rtype;
    int rclass;
    long ttl;
    /**
     * Bytes the record spans: encoded name, 10 fixed bytes and rdata; for example a 2-byte name
     * with an A record gives 2 + 10 + 4 = 16.
     */
    int unpackLen;
    DNSRdata rdata;

    public DNSAnswer(String name, int rtype, int rclass) {
        this.name = name;
        this.rtype = rtype;
        this.rclass = rclass;
    }

    /** Decodes the record at offset; names may point anywhere in the message. */
    DNSAnswer(ByteBuffer data, int offset) throws DNSError {
        NamepackerData np = Utils.unpack(data, offset, 0);
        int pos = offset + np.length;
        // The 10 fixed bytes are type (2), class (2), TTL (4) and rdata length (2).
        if (pos + 10 > data.limit()) {
            throw new DNSError("Truncated resource record");
        }
        name = np.data;
        rtype = data.getShort(pos) & 0xffff;
        rclass = data.getShort(pos + 2) & 0xffff;
        // The masks read the fields as unsigned, so a TTL of bytes FF FF FF FF becomes 4294967295,
        // not -1.
        ttl = data.getInt(pos + 4) & 0xffffffffL;
        int rdlength = data.getShort(pos + 8) & 0xffff;
        int rdataOffset = pos + 10;
        if (rdataOffset + rdlength > data.limit()) {
            throw new DNSError("Truncated rdata");
        }
        unpackLen = np.length + 10 + rdlength;
        switch (rtype) {
            case 1:
            case 28:
                // Type 1 (A) needs exactly 4 address bytes and type 28 (AAAA) exactly 16.
                if (rdlength != (rtype == 1 ? 4 : 16)) {
                    throw new DNSError("Bad address length");
                }
                byte[] addr = new byte[rdlength];
                for (int i = 0; i < rdlength; i++) {
                    addr[i] = data.get(rdataOffset + i);
                }
                try {
                    rdata = new DNSRdataReference(InetAddress.getByAddress(addr).getHostAddress());
                } catch (UnknownHostException e) {
                    throw new DNSError("Bad address: " + e.getMessage());
                }
                break;
            case 2:
            case 5:
            case 12:
                // NS (2), CNAME (5) and PTR (12) hold a name, decoded from the rdata start with
                // the whole buffer so that it can refer back into the message.
                rdata = new DNSRdataReference(Utils.unpack(data, rdataOffset, 0).data);
                break;
            case 6:
                rdata = new DNSRdataSOA(data, rdataOffset, rdlength);
                break;
            case 16:
                rdata = new DNSRdataTXT(data, rdataOffset, rdlength);
                break;
            case 41:
                rdata = new DNSRdataOPT(data, offset);
                break;
            case 46:
                rdata = new DNSRdataRRSIG(data, rdataOffset, rdlength);
                break;
            case 50:
                rdata = new DNSRdataNSEC3(data, rdataOffset, rdlength);
                break;
            // Any other type gets a plain DNSRdata, whose print gives an empty string.
            default:
                rdata = new DNSRdata();
        }
    }

    /** The type's name, one of the Utils.rtypeName literals. */
    public String getRecordType() {
        return Utils.rtypeName(rtype);
    }

    /** A and AAAA: the address as text; CNAME, NS, PTR: the name; others: their printed form. */
    public String getRRData() {
        return rdata == null ? "" : rdata.print();
    }

    public long getTTL() {
        return ttl;
    }
}
