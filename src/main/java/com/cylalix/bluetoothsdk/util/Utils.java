/*
 * Byte helpers for debug output and for frames that carry a checksum.
 */
package com.cylalix.bluetoothsdk.util;

/**
 * 数据转换工具
 */
public class Utils {

	/**
	 * 前len个字节转为小写16进制字符串，len不大于0时为空串
	 */
	public static String bytesToHexString(byte[] src, int len) {
		StringBuilder sb = new StringBuilder();
		// len must not exceed src.length. Each byte becomes two digits, for example 0x0A becomes
		// "0a".
		for (int i = 0; i < len; i++) {
			sb.append(String.format("%02x", src[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * 在前len个字节后附加CRC16（CCITT，初值0xFFFF，高字节在前）
	 */
	public static byte[] addCRC(byte[] src, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			// Each byte is fed into the top of the 16-bit register and then shifted out bit by
			// bit. The & 0xFFFF keeps the int to 16 bits.
			crc ^= (src[i] & 0xFF) << 8;
			for (int b = 0; b < 8; b++) {
				crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
			}
		}
		// With len 0 nothing is mixed in, so FF FF is appended.
		byte[] result = new byte[len + 2];
		System.arraycopy(src, 0, result, 0, len);
		result[len] = (byte) (crc >> 8);
		result[len + 1] = (byte) crc;
		return result;
	}
}
