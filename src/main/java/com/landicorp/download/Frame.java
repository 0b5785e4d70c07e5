/*
 * Holds each field of a frame separately, and toBytes writes them out in wire order. The fields
 * are independent: toBytes writes the length as set, not the size of data, so whoever fills a
 * frame must keep the two in step.
 */
package com.landicorp.download;

import java.util.ArrayList;
import java.util.List;

/**
 * One protocol frame: STX, type, frame number (2 bytes, high first), length (2 bytes, high
 * first), data, LRC, end byte (ETX, or ETB before a further sub-frame). The padding, when set,
 * is sent ahead of STX.
 */
public class Frame {
	private byte stx;
	private byte type;
	private int frameNumber;
	private short length;
	private List<Byte> data;
	private byte lrc;
	private byte end;
	private List<Byte> padding;

	public void setStx(byte stx) {
		this.stx = stx;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public byte getType() {
		return type;
	}

	public void setFrameNumber(int frameNumber) {
		// Kept to 16 bits, so toBytes always has exactly two bytes for it.
		this.frameNumber = frameNumber & 0xFFFF;
	}

	public void setFrameNum(int frameNumber) {
		setFrameNumber(frameNumber);
	}

	public int getFrameNumber() {
		return frameNumber;
	}

	public int getFrameNum() {
		return frameNumber;
	}

	public void setLength(short length) {
		this.length = length;
	}

	public short getLength() {
		return length;
	}

	public void setData(List<Byte> data) {
		this.data = data;
	}

	public List<Byte> getData() {
		return data;
	}

	public void setLrc(byte lrc) {
		this.lrc = lrc;
	}

	public byte getLrc() {
		return lrc;
	}

	public void setEnd(byte end) {
		this.end = end;
	}

	public void setEtx(byte etx) {
		setEnd(etx);
	}

	public void setPadding(List<Byte> padding) {
		this.padding = padding;
	}

	/**
	 * A frame with number 0x0108, length 2 and two data bytes comes out as STX, type, 0x01, 0x08,
	 * 0x00, 0x02, the data, LRC and the end byte; null padding or null data add no bytes.
	 */
	public byte[] toBytes() {
		List<Byte> out = new ArrayList<Byte>();
		if (padding != null) {
			out.addAll(padding);
		}
		out.add(stx);
		out.add(type);
		out.add((byte) (frameNumber >> 8));
		out.add((byte) frameNumber);
		out.add((byte) (length >> 8));
		out.add((byte) length);
		if (data != null) {
			out.addAll(data);
		}
		out.add(lrc);
		out.add(end);
		byte[] bytes = new byte[out.size()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = out.get(i);
		}
		return bytes;
	}
}
