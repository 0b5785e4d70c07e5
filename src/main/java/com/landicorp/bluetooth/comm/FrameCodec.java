/*
 * Keeps one send number for the whole process and stamps it on each encoded frame. encode,
 * getFrameNum and setFrameNum share the class lock, so reading, using and advancing the number
 * cannot interleave with another encode.
 */
package com.landicorp.bluetooth.comm;

import java.util.List;

/**
 * Builds the Bluetooth link's frames: STX, type, frame number, length, data, LRC, ETX. Each
 * frame takes the current send number, which then moves on by 8 (wrapping at 0xFFFF).
 */
public class FrameCodec {
	private static int sendFrameNum = 0;

	/**
	 * Sets the send number to start from; the block size, the receive number and the protocol
	 * are those of the audio framing and do not apply to the Bluetooth link.
	 */
	public static void configure(int blockSize, short sendNum, short recvNum, byte protocol) {
		setFrameNum(sendNum);
	}

	public static synchronized int getFrameNum() {
		return sendFrameNum;
	}

	public static synchronized void setFrameNum(short frameNum) {
		// Stored as 16 bits, so (short) -8 becomes 0xFFF8.
		sendFrameNum = frameNum & 0xFFFF;
	}

	public static synchronized PacketParser encode(BtSession session) {
		List<Byte> data = session.getData();
		short len = (short) (data == null ? 0 : data.size());
		PacketParser frame = new PacketParser();
		frame.setStx((byte) 0x02);
		frame.setFrameType(session.getFrameType());
		frame.setFrameNumber(sendFrameNum);
		frame.setFrameLength(len);
		frame.setData(data);
		// XOR of the type, the frame number's high and low bytes, the length's high and low bytes,
		// then each data byte; e.g. type 0x01, number 0x0108 and data {0x10, 0x20} give 0x3A.
		byte lrc = (byte) (session.getFrameType() ^ (sendFrameNum >> 8) ^ sendFrameNum ^ (len >> 8) ^ len);
		for (int i = 0; i < len; i++) {
			lrc ^= data.get(i);
		}
		frame.setLrc(lrc);
		frame.setEtx((byte) 0x03);
		// 0xFFF8 wraps to 0.
		sendFrameNum = (sendFrameNum + 8) & 0xFFFF;
		return frame;
	}
}
