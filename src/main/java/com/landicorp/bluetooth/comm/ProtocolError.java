/*
 * Holds an error code, which can be changed after construction, and a sub code that stays 0 until
 * setSubCode is called.
 */
package com.landicorp.bluetooth.comm;

/**
 * A link error as reported to the exchange callback: its code and the event that raised it.
 */
public class ProtocolError extends Exception {
	private int code;
	private int subCode;

	public ProtocolError(int code, String message) {
		super(message);
		this.code = code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public void setSubCode(int subCode) {
		this.subCode = subCode;
	}
}
