/*
 * Parses NSEC3 rdata into algorithm, flags, iterations, salt, next hashed owner and type bitmap,
 * and repr turns the bitmap back into type names. Every read uses an absolute index, so the
 * buffer's position is left unchanged.
 */
package edu.berkeley.icsi.haystack.utils.dns;

import java.nio.ByteBuffer;

public class DNSRdataNSEC3 extends DNSRdata {
	
	short algorithm;
	short flags;
	int iterations;
	byte salt[];
	byte nextHashedOwner[];
	byte typeBitmap[];
	
	public DNSRdataNSEC3(ByteBuffer data, int offset, int rdlength) {
		
		// Single-byte and two-byte fields are read as signed values, then masked back to their
		// unsigned values.
		this.algorithm = (short) data.get(offset);
		if (this.algorithm < 0)
			this.algorithm = (short) (this.algorithm & 0xff);
		this.flags = (short) data.get(offset + 1);
		if (this.flags < 0)
			this.flags = (short) (this.flags & 0xff);
		this.iterations = data.getShort(offset + 2);
		if (this.iterations < 0) 
			this.iterations = this.iterations & 0xffff;
		
		int salt_length = data.get(offset + 4);
		if (salt_length < 0)
			salt_length = salt_length & 0xff;
		// A zero salt length leaves salt null, and repr prints that as a dash.
		if (salt_length != 0){
			this.salt = new byte[salt_length];
			for (int i = 0; i < salt_length; i++)
				this.salt[i] = data.get(offset + 5 + i);
		}
		
		int hash_length = data.get(offset + 5 + salt_length);
		if (hash_length < 0)
			hash_length = hash_length & 0xff;
		this.nextHashedOwner = new byte[hash_length];
		for (int i = 0; i < hash_length; i++)
			this.nextHashedOwner[i] = data.get(offset + 6 + salt_length + i);
		
		int bitmap_offset = 6 +  salt_length +hash_length;
		
		// The bitmap gets whatever rdata remains after the fixed fields, salt and hash, capped at
		// the buffer's end and never below zero. For example, rdlength 40 with a 4-byte salt and a
		// 20-byte hash gives a 10-byte bitmap starting at offset 30.
		this.typeBitmap = new byte[Math.max(0, Math.min(rdlength, data.limit() - offset) - bitmap_offset)];
		for (int i = 0; i < this.typeBitmap.length; i++)
			this.typeBitmap[i] = data.get(offset + bitmap_offset + i);
	}
	
	public String print() {
		return "NSEC3 " + this.repr();
	}
	
	public String repr() {
		String line = this.algorithm + " " + this.flags + " " + this.iterations + " ";
		if (salt == null)
			line += "- ";
		else
			line += Utils.bytesToHex(this.salt) + " ";
		
		line += "NEED_TO_ENCODE_BASE32_OF_HASH ";
		
		boolean done = this.typeBitmap.length < 2;
		int offset = 0;
		while(!done) {
			int windowBlock = this.typeBitmap[offset];
			if (windowBlock < 0)
				windowBlock = windowBlock & 0xff;
			int n = this.typeBitmap[offset + 1];
			if (n < 0)
				n = n & 0xFF;
			for (int i  = 0; i < n && offset + 2 + i < this.typeBitmap.length; i++){
				byte onemask = 1;
				byte tmp = this.typeBitmap[offset + 2 + i];
				for (int j = 0; j < 8; j++){
					onemask = (byte) (1 << (7-j));
					if ((byte)(onemask & tmp) != 0){
						// Each window covers 256 types, and bit j of byte i, counted from the high
						// bit, is type window*256 + i*8 + j. For example, window 0, byte 0, mask
						// 0x40 gives type 1, which is A.
						line += Utils.rtypeName(windowBlock * 256 + i * 8 + j) + " ";
					}
				}
			}
			offset += 2 + n;
			if (offset + 1 >= this.typeBitmap.length)
				done = true;
		}
		return line.trim();
	}
}
