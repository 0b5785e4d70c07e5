/*
 * Implementers write the five abstract methods; each default hands its argument to one of them,
 * for example onProgress to onDataReceived.
 */
package com.landicorp.robert.comm.api;

/**
 * Results of an exchange with the reader. The Bluetooth channel calls the abstract methods; the
 * audio channel calls the same slots under its own names, which hand on to them.
 */
public interface ExchangeCallback {
	/** The reader acknowledged the request. */
	void onSendComplete();

	/** A message frame ('M') from the reader. */
	void onCommandReceived(byte[] data);

	/** A data frame ('D') from the reader: the answer. */
	void onDataReceived(byte[] data);

	void onError(int code, String message);

	/** No answer within the timeout (master/slave mode). */
	void onWaitTimeout();

	default void onSendOk() {
		onSendComplete();
	}

	default void onReceived(byte[] data) {
		onCommandReceived(data);
	}

	default void onProgress(byte[] data) {
		onDataReceived(data);
	}

	default void onCancelled() {
		// A cancel therefore arrives as onWaitTimeout and looks the same as a timeout.
		onWaitTimeout();
	}
}
