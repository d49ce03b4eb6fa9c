/*
 * Static helpers for DNS parsing and printing: hex encoding, class and type names, and recursive
 * decoding of wire-format names with compression pointers. The rdata parsers call unpack to read a
 * name and learn how many bytes to skip past it.
 */
package edu.berkeley.icsi.haystack.utils.dns;

import java.nio.ByteBuffer;

public class Utils {

    protected static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Each byte becomes two uppercase hex digits, high nibble first, so 0x3F gives "3F". An empty
     * array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        final char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            final int b = bytes[i] & 0xff;
            hexChars[i * 2] = HEX_DIGITS[b >>> 4];
            hexChars[i * 2 + 1] = HEX_DIGITS[b & 0x0f];
        }
        return new String(hexChars);
    }

    /**
     * Classes other than 1 and 3 come back as their decimal number in text form.
     */
    public static String className(int classNum) {
        if (classNum == 1) {
            return "IN";
        } else if (classNum == 3) {
            return "CH";
        } else
            return classNum + "";
    }

    public static String rtypeName(int rType) {
        if (rType == 1) {
            return "A";
        } else if (rType == 2) {
            return "NS";
        } else if (rType == 28) {
            return "AAAA";
        } else if (rType == 5) {
            return "CNAME";
        } else if (rType == 6) {
            return "SOA";
        } else if (rType == 10) {
            return "NULL";
        } else if (rType == 12) {
            return "PTR";
        } else if (rType == 15) {
            return "MX";
        } else if (rType == 16) {
            return "TXT";
        } else if (rType == 41) {
            return "OPT";
        } else if (rType == 255) {
            return "ANY";
        } else if (rType == 169) {
            return "ICSI";
        } else if (rType == 1169) {
            return "ICSI2";
        } else if (rType == 46) {
            return "RRSIG";
        } else if (rType == 43) {
            return "DS";
        } else if (rType == 48) {
            return "DNSKEY";
        } else if (rType == 47) {
            return "NSEC";
        } else if (rType == 50) {
            return "NSEC3";
        }

        // Unknown types fall back to TYPE followed by the number; for example, 99 gives TYPE99.
        return "TYPE" + rType;
    }

    public static NamepackerData unpack(ByteBuffer packet, int offset, int loopcount) throws DNSError {
        if (offset < 0 || offset >= packet.limit()) {
            throw new DNSError("Name offset out of range");
        }
        byte firstByte = packet.get(offset);
        // A zero byte ends the name before the loop check runs, so the empty name decodes to ""
        // with length 1.
        if (firstByte == 0) {
            return new NamepackerData("", 1);
        }
        // Only pointer hops raise loopcount, so a chain or cycle of more than 100 pointers raises
        // DNSError.
        if (loopcount > 100) {
            throw new DNSError("Loop in compression pointer");
        }

        if (offset + 1 >= packet.limit()) {
            throw new DNSError("Truncated name");
        }
        short pointer = packet.getShort(offset);
        // The two top bits mark a compression pointer.
        if ((pointer & 0xC000) == 0xC000) {
            NamepackerData rd = unpack(packet, pointer & 0x3FFF, loopcount + 1);
            return new NamepackerData(rd.data, 2);
        } else {
            int size = packet.get(offset) & 0xff;
            if (size > 63 || offset + 1 + size > packet.limit()) {
                throw new DNSError("Invalid label length");
            }
            byte[] labelBytes = new byte[size];
            for (int i = 0; i < size; i++) {
                labelBytes[i] = packet.get(offset + 1 + i);
            }
            // Label bytes are decoded with the platform default charset.
            String label = new String(labelBytes);
            NamepackerData np = unpack(packet, offset + size + 1, loopcount);
            // Recursive unpacker ends with .data being empty.
            if (np.data.equals("")) {
                np.data = label;
                np.length = np.length + size + 1;
            } else {
                np.data = label + "." + np.data;
                np.length = np.length + size + 1;
            }
            return np;
        }
    }
}
