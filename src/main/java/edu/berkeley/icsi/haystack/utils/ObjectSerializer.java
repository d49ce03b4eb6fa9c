/*
 * Turns Serializable objects into text and back. Java serialization produces bytes, and
 * encodeBytes writes each byte as two letters offset from 'a', high nibble first; decodeBytes and
 * deserialize run the same path in reverse. A null object serializes to an empty string, and a
 * null or empty string deserializes to null. Any failure is rethrown as a plain Exception that
 * carries only the original message.
 */
package edu.berkeley.icsi.haystack.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectSerializer {

		public static byte[] decodeBytes(String in) {
			// Each output byte takes two input letters, so an odd-length string throws on charAt(i
			// + 1) at its last position.
			byte[] result = new byte[in.length() / 2];
			for (int i = 0; i < in.length(); i += 2) {
				char c = in.charAt(i);
				int value = c - 'a';
				value = value << 4;
				int pos = i / 2;
				result[pos] = (byte) value;
	
				c = in.charAt(i + 1);
				value = c - 'a';
				result[pos] += (byte) value;
			}
			return result;
		}

		public static Object deserialize(String in) throws Exception {
			Object o = null;
			if (in == null || in.length() == 0)
				return null;
			try {
				byte[] data = decodeBytes(in);
				ByteArrayInputStream b = new ByteArrayInputStream(data);
				ObjectInputStream oin = new ObjectInputStream(b);
				o = oin.readObject();
			} catch (Exception e) {
				throw new Exception("Serialization error: " + e.getMessage());
			}
			return o;
		}

		public static String encodeBytes(byte[] out) {
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < out.length; i++) {
				// Example: byte 0xA3 gives upper 10 and lower 3, so "kd" is written; the & 0xf
				// drops the sign bits that >> copies in for negative bytes.
				int upper = (out[i] >> 4) & 0xf;
				int lower = out[i] & 0xf;
				buf.append((char) (upper + 'a'));
				buf.append((char) (lower + 'a'));
			}
			return buf.toString();
		}

		public static String serialize(Serializable o) throws Exception {
			String result = null;
			if (o == null)
				return "";
			try {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(b);
				out.writeObject(o);
				out.close();
				byte[] buf = b.toByteArray();
				result = encodeBytes(buf);
			} catch (Exception e) {
				throw new Exception("Serialization error: " + e.getMessage());
			}
			return result;
		}
}
