/*
 * Keeps only the EDNS payload size from an OPT record, read as an unsigned 16-bit value three
 * bytes past the offset, and prints it.
 */
package edu.berkeley.icsi.haystack.utils.dns;

import android.util.Log;

import java.nio.ByteBuffer;

public class DNSRdataOPT extends DNSRdata {

    private static final String TAG = "Haystack.DNSRdata";
    int mtu;

    public DNSRdataOPT(ByteBuffer data, int offset) {
        this.mtu = data.getShort(offset + 3);
        if (this.mtu < 0)
            this.mtu = this.mtu & 0xffff;
        Log.i(TAG, "OPT parsing incomplete");
        // TODO: parse more fields
    }

    public String print() {
        return "EDNS MTU: " + this.mtu;
    }

}
