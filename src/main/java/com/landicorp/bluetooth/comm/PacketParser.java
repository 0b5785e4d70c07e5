/*
 * Renames Frame's type and length accessors; getDataLength widens the short length, so 0x8000
 * comes back as -32768.
 */
package com.landicorp.bluetooth.comm;

import com.landicorp.download.Frame;

/**
 * The frame being assembled from received bytes, or built for sending.
 */
public class PacketParser extends Frame {
	public void setFrameType(byte frameType) {
		setType(frameType);
	}

	public byte getFrameType() {
		return getType();
	}

	public void setFrameLength(short length) {
		setLength(length);
	}

	public int getDataLength() {
		return getLength();
	}
}
