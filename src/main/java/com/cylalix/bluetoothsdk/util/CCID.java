/*
 * Builds outgoing CCID frames and reads the length field of incoming ones. Every frame takes its
 * sequence number from one shared counter.
 */
package com.cylalix.bluetoothsdk.util;

/**
 * CCID帧：10字节头 [类型][数据长度4字节小端][卡槽][序号][3字节参数] + 数据
 */
public class CCID {

	public static final byte SET_PARAMETERS = 0x61;
	public static final byte ICC_POWER_ON = 0x62;
	public static final byte ICC_POWER_OFF = 0x63;
	public static final byte XFR_BLOCK = 0x6F;
	public static final byte ABORT = 0x72;

	public static final int HEADER_LENGTH = 10;

	/**
	 * Shared by all pack calls. As a byte it wraps from 127 to -128, so it cycles through 256
	 * values.
	 */
	private static byte sequence = 0;

	/**
	 * 组一帧发往设备的CCID消息，data可为null
	 */
	public static synchronized byte[] pack(byte type, byte[] data, int len) {
		if (data == null) {
			// A null data array always gives a header-only frame, whatever len says.
			len = 0;
		}
		byte[] frame = new byte[HEADER_LENGTH + len];
		frame[0] = type;
		// The length is stored little-endian: len 300 (0x12C) gives the bytes 2C 01 00 00. Byte 5
		// and bytes 7 to 9 stay 0.
		frame[1] = (byte) len;
		frame[2] = (byte) (len >> 8);
		frame[3] = (byte) (len >> 16);
		frame[4] = (byte) (len >> 24);
		// Because pack is synchronized, two threads never take the same sequence number.
		frame[6] = sequence++;
		if (len > 0) {
			System.arraycopy(data, 0, frame, HEADER_LENGTH, len);
		}
		return frame;
	}

	/**
	 * 取出已收到的帧头（前offset字节中的10字节）到header，返回其中声明的数据长度
	 */
	public static int calDataLen(int offset, byte[] header, byte[] received) {
		// With fewer than 10 bytes received, only those bytes are copied and the rest of header
		// keeps its earlier contents.
		System.arraycopy(received, 0, header, 0, Math.min(offset, HEADER_LENGTH));
		// The & 0xFF masks stop sign extension, so the bytes 2C 01 00 00 give 300.
		return (header[1] & 0xFF) | (header[2] & 0xFF) << 8 | (header[3] & 0xFF) << 16
				| (header[4] & 0xFF) << 24;
	}
}
