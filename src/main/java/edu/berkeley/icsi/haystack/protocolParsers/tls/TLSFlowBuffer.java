package edu.berkeley.icsi.haystack.protocolParsers.tls;

public class TLSFlowBuffer {




    /**
     * Packet handling
     */

    private int tlsRecordsRead = 0;
    private boolean tlsPartialHeader = false;

    private int tlsRecordBufferLen = 0;
    private int tlsRecordRemainingBytes = 0;
    private byte[] tlsRecordBuffer;

    public TLSFlowBuffer(){
        tlsRecordBuffer = new byte[20000];
    }

    public void emptyRecordBuffer(){
        tlsRecordBufferLen = 0;
    }

    public boolean fullRecordInBuffer(){

        if(tlsPartialHeader) return false;
        if(tlsRecordRemainingBytes != 0) return false;
        if(tlsRecordBufferLen == 0) return false;

        return true;
    }

    public byte[] getTlsRecordBuffer() {
        return tlsRecordBuffer;
    }

    public int getTlsRecordBufferLen() {
        return tlsRecordBufferLen;
    }

    public int getTlsRecordsParsed() {
        return tlsRecordsRead;
    }

    public int getTlsRemainingBytes() {
        return tlsRecordRemainingBytes;
    }

    public void incrementRecordsParsed(){
        tlsRecordsRead++;
    }

    public void setTlsRemainingBytes(int rmBytes){
        tlsRecordRemainingBytes = rmBytes;
    }

    /**
     * Support for fragmented client packets that contain partial TLS
     * records. Reads or reconstructs these records into tlsRecordBuffer.
     * @param buffer
     * @param offset
     * @param len
     * @return number of bytes consumed from buffer.
     */
    public int tlsReadRecord(byte[] buffer, int offset, int len){

        int offsetInBuffer = 0;

        // If this is the beginning of a record with a partial header (less than 5 bytes).
        if(tlsPartialHeader){

            int remaining = 0;

            // If there's still not enough bytes to fully fill the header.
            if (len < 5 - tlsRecordBufferLen) {

                // Copy these bytes to the global buffer and adjust the amount of buffer occupied.
                System.arraycopy(buffer, offset, tlsRecordBuffer, tlsRecordBufferLen, len);
                tlsRecordBufferLen += len;

                // The header is still incomplete; all bytes have been consumed.
                return len;
            }

            // Get the remaining bytes to fill up the header.
            remaining = 5 - tlsRecordBufferLen;

            // Copy these remaining bytes to the global buffer.
            System.arraycopy(buffer, offset, tlsRecordBuffer, tlsRecordBufferLen, remaining);

            // Get the length of this record from the first 5 bytes in the buffer.
            int recordLength = TLSParser.getRecordLength(tlsRecordBuffer, 0);

            TLSParser.getRecordType(tlsRecordBuffer, 0);

            // At this point, we have finished dealing with the partial header.
            tlsPartialHeader = false;

            // Adjust the amount of buffer occupied.
            tlsRecordBufferLen += remaining;

            // Expand the tls record buffer if necessary to accommodate the coming record.
            if (recordLength > 0) {
                if (recordLength > tlsRecordBuffer.length) {
                    byte[] temp = new byte[recordLength];
                    System.arraycopy(tlsRecordBuffer, 0, temp, 0, 5);
                    tlsRecordBuffer = temp;
                }
            } else {
                return remaining; // unlikely!
            }

            // Record the number of remaining bytes for this record, minus the 5 header bytes.
            tlsRecordRemainingBytes = recordLength - 5;
            if (tlsRecordRemainingBytes <= 0) {
                // The record consists of its header only; it is complete.
                tlsRecordRemainingBytes = 0;
                return remaining;
            }
            offsetInBuffer = remaining; // we have just read 'remaining' bytes
            len -= remaining;
            offset += remaining;
        }



        // either its not a partial header, or we read the remainder of the current header.
        if (!tlsPartialHeader) {

            // if there is not enough room for the header of a record
            // AND the record buffer is empty (right at the beginning of reading this record).
            if (tlsRecordBufferLen == 0 && len < 5) {

                // Copy these bytes to the global buffer and adjust the amount of buffer occupied.
                System.arraycopy(buffer,offset, tlsRecordBuffer,tlsRecordBufferLen, len);
                tlsRecordBufferLen += len;

                // We have finished with the bytes in 'buffer'.
                tlsPartialHeader = true;
                return len + offsetInBuffer;
            }
        }



        // apparently we're on a record boundary.
        // but perhaps at the very end of the current flow!
        if (tlsRecordRemainingBytes == 0) {
            if (len < 5) {
                return offsetInBuffer;
            }
            int recordLength = TLSParser.getRecordLength(buffer, offset);
            TLSParser.getRecordType(buffer, offset);
            tlsRecordBufferLen = 0;
            if (recordLength <= 0) {

                return offsetInBuffer + 0; // should never happen
            }

            tlsRecordRemainingBytes = recordLength;

            // resize the tls record buffer if necessary.
            if (recordLength > tlsRecordBuffer.length) {
                tlsRecordBuffer = new byte[recordLength];
            }
        }

        // if we know the number of remaining bytes in this TLS record,
       // copy as many bytes as possible from this packet payload into the TLS record buffer
        if (tlsRecordRemainingBytes <= len) {
            len = tlsRecordRemainingBytes; // we can't copy more than we need, in case there are multiple records in one flow.
        }

        // copy the bytes and adjust the remaining bytes var.
        System.arraycopy(buffer, offset, tlsRecordBuffer,tlsRecordBufferLen,len);
        tlsRecordRemainingBytes -= len;

        // adjust the index to keep track of what portion of the buffer is occupied.
        tlsRecordBufferLen += len;

        return len +  offsetInBuffer;
    }
}
