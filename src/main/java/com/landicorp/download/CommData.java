/*
 * Stores a frame's type, data and number; getCommand returns the same type, and setFrameNum passes
 * on to setFrameNumber.
 */
package com.landicorp.download;

import java.util.List;

/**
 * The content of one frame without its framing: type (command), data and frame number.
 */
public class CommData {
	private byte type;
	private List<Byte> data;
	private int frameNumber;
	private boolean lastFrame;

	public CommData() {
	}

	public CommData(byte type, List<Byte> data) {
		this.type = type;
		this.data = data;
	}

	public byte getType() {
		return type;
	}

	public byte getCommand() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public List<Byte> getData() {
		return data;
	}

	public void setData(List<Byte> data) {
		// The list itself is kept, so later changes made to it show here.
		this.data = data;
	}

	public void setLastFrame(boolean lastFrame) {
		this.lastFrame = lastFrame;
	}

	public void setFrameNumber(int frameNumber) {
		// Only the low 16 bits are kept: 0x12345 is stored as 0x2345.
		this.frameNumber = frameNumber & 0xFFFF;
	}

	public void setFrameNum(int frameNumber) {
		setFrameNumber(frameNumber);
	}

	public int getFrameNum() {
		return frameNumber;
	}
}
