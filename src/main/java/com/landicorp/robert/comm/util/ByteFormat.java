/*
 * Formats bytes as uppercase two-digit hex: 0x02 and 0xA1 become "02 A1" when spaced and "02A1"
 * otherwise.
 */
package com.landicorp.robert.comm.util;

public class ByteFormat {
	/** Hex dump of data, the bytes separated by spaces when spaced is true. */
	public static String format(byte[] data, boolean spaced) {
		if (data == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			if (spaced && sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
