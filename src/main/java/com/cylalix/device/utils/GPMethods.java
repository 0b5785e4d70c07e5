/*
 * Converts between hex text and bytes. str2bytes and bytesToHexString round-trip, and the output
 * is always upper-case.
 */
package com.cylalix.device.utils;

/**
 * 
 * @ClassName GPMethods
 * @Description 16进制字符串与字节数组的转换
 */
public class GPMethods {

	/**
	 * 16进制字符串转字节数组，大小写均可，非16进制字符抛出NumberFormatException
	 */
	public static byte[] str2bytes(String hex) {
		// Each byte needs two digits, so a string such as "ABC" is rejected.
		if (hex.length() % 2 != 0) {
			throw new NumberFormatException("odd length: " + hex);
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Parses two digits at a time; "ff" gives 255, and the cast stores it as -1.
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	public static String bytesToHexString(byte[] src) {
		StringBuilder sb = new StringBuilder();
		for (byte b : src) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * 16进制字符串转ASCII文本
	 */
	public static String hexStr2Str(String hex) {
		// The bytes are decoded with the platform default charset.
		return new String(str2bytes(hex));
	}
}
