/*
 * Wraps CommData with the Bluetooth names: getFrameType returns the stored type, and the
 * constructor passes the type and data straight to CommData.
 */
package com.landicorp.bluetooth.comm;

import com.landicorp.download.CommData;
import java.util.List;

/**
 * One frame's content on the Bluetooth link: frame type, data and frame number.
 */
public class BtSession extends CommData {
	private byte lrc;

	public BtSession(byte frameType, List<Byte> data) {
		super(frameType, data);
	}

	public byte getFrameType() {
		return getType();
	}

	public void setLrc(byte lrc) {
		this.lrc = lrc;
	}
}
