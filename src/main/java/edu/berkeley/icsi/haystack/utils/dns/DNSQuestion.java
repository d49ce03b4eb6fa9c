package edu.berkeley.icsi.haystack.utils.dns;

import java.nio.ByteBuffer;

/**
 * One entry of a message's question section.
 */
public class DNSQuestion {
    private final String qName;
    private final int rtype;
    final int unpackLen;

    DNSQuestion(ByteBuffer data, int offset) throws DNSError {
        NamepackerData np = Utils.unpack(data, offset, 0);
        if (offset + np.length + 4 > data.limit()) {
            throw new DNSError("Truncated question");
        }
        qName = np.data;
        rtype = data.getShort(offset + np.length) & 0xffff;
        unpackLen = np.length + 4;
    }

    public String getQName() {
        return qName;
    }

    /** The type's name, one of the Utils.rtypeName literals. */
    public String getRRType() {
        return Utils.rtypeName(rtype);
    }
}
