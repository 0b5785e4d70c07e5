/*
 * Holds an error code, which can be changed after construction, and a detail code that stays 0
 * unless setDetailCode is called.
 */
package com.landicorp.download;

/**
 * A download failure with its code and the detail code of the event that caused it.
 */
public class DownloadException extends Exception {
	private int errorCode;
	private int detailCode;

	public DownloadException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setDetailCode(int detailCode) {
		this.detailCode = detailCode;
	}
}
