/*
 * Carries a message and an error code that stays 0 until setErrorCode is called.
 */
package com.landicorp.download;

/**
 * A received frame that breaks the format; the code tells which part (FrameUtil.ERR_*).
 */
public class FrameException extends Exception {
	private int errorCode;

	public FrameException(String message) {
		super(message);
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
