/*
 * Unboxes a list of Byte into a byte array of the same size and order; a null list gives null.
 */
package com.landicorp.robert.comm.util;

import java.util.List;

public class PacketUtils {
	public static byte[] toByteArray(List<Byte> list) {
		if (list == null) {
			return null;
		}
		byte[] bytes = new byte[list.size()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = list.get(i);
		}
		return bytes;
	}
}
