/*
 * Runs the CRC bit by bit over the data, feeding one byte into the high end at a time.
 */
package com.landicorp.download;

/**
 * CRC-16/CCITT (polynomial 0x1021, start value 0xFFFF, no reflection) of a file or pack. The
 * CRC of no data is 0xFFFF, which is also what a reader holding nothing of a file reports.
 */
public class Crc16 {
	public short calculate(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		// Bits above bit 15 are never shifted down, so the cast alone trims them.
		return (short) crc;
	}
}
