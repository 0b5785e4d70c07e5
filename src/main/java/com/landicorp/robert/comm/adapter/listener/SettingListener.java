/*
 * Only onInfo has a default, an empty one, so implementers must write the other four methods.
 */
package com.landicorp.robert.comm.adapter.listener;

/**
 * Listener of a parameter search (CommAdapter). The adapter reports onProgress (0..1), onInfo and
 * onComplete (status 0 found, -1 none found, -2 interrupted); a found setting that is then saved
 * is reported by onSaved, a failure by onError.
 */
public interface SettingListener<T> {
	void onProgress(double progress);

	default void onInfo(String info, T param) {
	}

	void onComplete(int status, T param);

	void onSaved(String filePath, T param);

	void onError(int error, T param);
}
