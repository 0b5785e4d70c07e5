/*
 * Implementers write onProgress, onComplete and onError, and every default passes on to one of
 * them; onDownloadComplete, onDownloadSuccess and onResult(0) all end in onComplete.
 */
package com.landicorp.bluetooth.comm;

/**
 * Progress and end of a file download to the reader. The abstract methods are the slots; the other
 * names the callers use hand on to them.
 */
public interface DownloadCallback {
	void onProgress(int current, int total);

	void onComplete();

	void onError(int code);

	default void onDownloadProgress(int current, int total) {
		onProgress(current, total);
	}

	default void onDownloadComplete() {
		onComplete();
	}

	default void onDownloadSuccess() {
		onComplete();
	}

	default void onDownloadError(int code) {
		onError(code);
	}

	/** 0 is success, anything else an error code. */
	default void onResult(int code) {
		if (code == 0) {
			onComplete();
		} else {
			onError(code);
		}
	}
}
