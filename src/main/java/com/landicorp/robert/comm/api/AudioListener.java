/*
 * Funnels every outcome into onResult: onError passes its code on, and onSaved reloads the saved
 * file into a new AudioSetting and reports it as code 0, whatever that load gives.
 */
package com.landicorp.robert.comm.api;

import com.landicorp.robert.comm.adapter.AudioSetting;

/**
 * Progress and result of the search for working channel parameters (audio parameter auto-search,
 * Bluetooth calibration). Result codes: 0 found, negative failed.
 */
public interface AudioListener {
	/** Progress, 0..1 (audio) or 0..100 (Bluetooth). */
	void onProgress(double progress);

	void onResult(int code, AudioSetting setting);

	default void onMessage(String message) {
	}

	/** The setting found was saved to filePath. */
	default void onSaved(String filePath) {
		AudioSetting setting = new AudioSetting();
		setting.load(filePath);
		onResult(0, setting);
	}

	default void onError(int code, AudioSetting setting) {
		onResult(code, setting);
	}
}
