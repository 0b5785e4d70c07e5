/*
 * Adds nothing to the download FrameException; it only passes the message up.
 */
package com.landicorp.bluetooth.comm;

/**
 * A received Bluetooth frame that breaks the format (codes -1 STX, -2 length, -3 type, -4 LRC,
 * -5 ETX).
 */
public class FrameException extends com.landicorp.download.FrameException {
	public FrameException(String message) {
		super(message);
	}
}
