/*
 * Static helpers that turn hex text into bytes and bytes into chars or upper-case hex, plus two
 * log wrappers that write only while DcConstant.isDebug is true.
 */
package com.zaldalia.p27.lib.util;

import android.util.Log;

/**
 * Hex and character helpers of the SDK, and its log (written only while DcConstant.isDebug).
 */
public class DCCharUtils {

	/** "1a2B" gives {0x1A, 0x2B}. */
	public static byte[] hexString2ByteArray(String hex) {
		// Each byte takes two digits, so an odd last digit is dropped: "1a2" gives {0x1A}.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			// The cast keeps the low eight bits, so "FF" is stored as -1.
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/** Each byte as the char of its unsigned value: 0x25 gives '%', 0xAA gives '\u00AA'. */
	public static char[] ByteToCharArray(byte[] b) {
		char[] c = new char[b.length];
		for (int i = 0; i < b.length; i++) {
			c[i] = (char) (b[i] & 0xFF);
		}
		return c;
	}

	/** The bytes as upper-case hex with no separators. */
	public static String showResult16Str(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x & 0xFF));
		}
		return s.toString();
	}

	public static void showLogD(String tag, String msg) {
		if (DcConstant.isDebug) {
			Log.d(tag, msg);
		}
	}

	public static void showLogE(String tag, String msg) {
		if (DcConstant.isDebug) {
			Log.e(tag, msg);
		}
	}
}
