/*
 * Builds and parses the sub-frames carried over the audio link. build lays out the header, copies
 * the data slice and appends the LRC and ETX. isValid checks a received frame's start byte,
 * declared length, LRC and end byte. Getters read header fields straight from the raw bytes and
 * give 0 for any byte past the end, so a short or null frame does not throw.
 */
package com.landicorp.robert.comm.core;

import com.landicorp.robert.comm.util.ByteFormat;

/**
 * One sub-frame on the audio line: STX(02), control, sequence (2, big endian), packet index,
 * packet count, data length (2), data, LRC (XOR of control through data), ETX(03).
 */
public class Frame {
	/** ACK, cancel, data, message, NAK, parameter, shutdown. */
	public static final byte[] CONTROL_CODES = { 65, 67, 68, 77, 78, 80, 83 };
	/**
	 * Eight header bytes (STX through data length) plus the LRC and ETX.
	 */
	public static final int OVERHEAD = 10;
	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;

	private final byte[] bytes;

	public Frame(byte[] raw) {
		bytes = (raw != null) ? raw : new byte[0];
	}

	/**
	 * offset and length select the slice of data to carry; with length 0 nothing is copied, so
	 * data may be null.
	 */
	static Frame build(byte control, short sequence, int index, int count, byte[] data, int offset, int length) {
		byte[] b = new byte[length + OVERHEAD];
		b[0] = STX;
		b[1] = control;
		b[2] = (byte) (sequence >> 8);
		b[3] = (byte) sequence;
		b[4] = (byte) index;
		b[5] = (byte) count;
		b[6] = (byte) (length >> 8);
		b[7] = (byte) length;
		if (length > 0) {
			System.arraycopy(data, offset, b, 8, length);
		}
		b[length + 8] = lrc(b, length);
		b[length + 9] = ETX;
		return new Frame(b);
	}

	private static byte lrc(byte[] b, int length) {
		byte lrc = 0;
		// Starts at 1 to skip STX and runs through the last data byte at index length + 7.
		for (int i = 1; i < length + 8; i++) {
			lrc ^= b[i];
		}
		return lrc;
	}

	boolean isValid() {
		int length = getDataLength();
		// The declared length must match the array exactly, so extra or missing bytes fail; a
		// 14-byte array must declare 4 data bytes.
		return bytes.length >= OVERHEAD && bytes[0] == STX && length == bytes.length - OVERHEAD
				&& bytes[length + 8] == lrc(bytes, length) && bytes[length + 9] == ETX;
	}

	private int at(int i) {
		// Masks to 0..255 and gives 0 past the end.
		return (i < bytes.length) ? (bytes[i] & 0xFF) : 0;
	}

	public byte getControl() {
		return (byte) at(1);
	}

	public short getSequence() {
		return (short) ((at(2) << 8) | at(3));
	}

	public int getPacketIndex() {
		return at(4);
	}

	public int getPacketCount() {
		return at(5);
	}

	int getDataLength() {
		return (at(6) << 8) | at(7);
	}

	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public String toString() {
		return "Frame[" + (char) getControl() + " seq=" + getSequence() + " " + getPacketIndex() + "/"
				+ getPacketCount() + "] " + ByteFormat.format(bytes, true);
	}
}
