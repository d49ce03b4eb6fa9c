/*
 * Splits TXT rdata into its length-prefixed character strings, decodes them as US-ASCII, and
 * prints them as a bracketed, quoted, comma-separated list. An rdLength of zero leaves the array
 * empty, which prints as [].
 */
package edu.berkeley.icsi.haystack.utils.dns;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class DNSRdataTXT extends DNSRdata {

    String strings[] = new String[]{};

    public DNSRdataTXT(ByteBuffer data, int offset, int rdLength) throws DNSError {
        int length = rdLength;
        int strend = 0;

        //  this is a list of strings, each with a one byte length at their start
        int j = 1;
        while (strend < length) {
            int stringLength = data.get(offset + strend);
            if (stringLength < 0)
                stringLength = stringLength & 0xff;

            // A length byte that points past rdLength or past the buffer limit raises DNSError.
            if (strend + 1 + stringLength > length || offset + strend + 1 + stringLength > data.limit())
                throw new DNSError("TXT string exceeds rdata length");

            byte txtData[] = new byte[stringLength];
            for (int i = 0; i < stringLength; i++)
                txtData[i] = data.get(offset + strend + 1 + i);

            strend += 1 + stringLength;
            // The array grows by one per string. Here j is the new size, so once j is bumped the
            // new slot is j - 2. For example, bytes 03 a b c 02 h i (rdLength 7) yield "abc" at
            // index 0 and "hi" at index 1, printed as ["abc", "hi"].
            String strings[] = this.strings;
            this.strings = new String[j];
            for (int r = 0; r < strings.length; r++)
                this.strings[r] = strings[r];
            j += 1;

            try {
                this.strings[j - 2] = new String(txtData, "US-ASCII");
            } catch (UnsupportedEncodingException e) {
                throw new DNSError("Unsupported encoding: " + e);
            }
        }
    }

    public String print() {
        String line = "[";

        for (int i = 0; i < this.strings.length; i++) {
            line += "\"" + this.strings[i] + "\"";
            if (i < this.strings.length - 1)
                line += ", ";
        }
        line += "]";

        return line;
    }
}
