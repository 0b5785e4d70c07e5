/*
 * Lets callers hold any reader channel through this one type and call any operation on it. An
 * operation a channel leaves out returns its default at once and throws nothing.
 */
package com.landicorp.robert.comm.api;

import com.landicorp.bluetooth.comm.DownloadCallback;
import com.landicorp.robert.comm.adapter.AudioSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * Common base of the reader channels (audio jack, Bluetooth). Every operation has a default body
 * that reports "not supported" (-1, false, null or nothing); each channel overrides the ones it
 * provides. The two channels name the same operations differently, so both sets are declared.
 */
public abstract class BaseExchangeManager {

	/** Scan for readers. */
	public interface DiscoveryCallback {
		void onSearchComplete();

		void onDeviceFound(ReportItem item);
	}

	/** Duplex: every reader frame is delivered; master/slave: one answer per request. */
	public enum Mode {
		/**
		 * Chosen on each call by the open and openDevice variants that take it.
		 */
		MODE_DUPLEX, MODE_MASTERSLAVE
	}

	public enum ChannelType {
		/**
		 * The channel a ReportItem was found on.
		 */
		BLUETOOTH, AUDIOJACK
	}

	/**
	 * Protected, so only subclasses can be built.
	 */
	protected BaseExchangeManager() {
	}

	/** Called before every open. */
	public static void prepareOpen() {
	}

	// audio jack names

	public int open(String comType, AudioSetting parameter, ExchangeCallback callback, Mode mode) {
		// Each int method here answers -1; a channel's override decides what its own codes mean.
		return -1;
	}

	public int open(String comType, ExchangeCallback callback, Mode mode) {
		return -1;
	}

	public int open(String comType) {
		return -1;
	}

	public int open(String comType, AudioSetting parameter) {
		return -1;
	}

	public int open(String comType, ExchangeCallback callback) {
		return -1;
	}

	public int sendData(List<Byte> data, long timeout, ExchangeCallback callback) {
		return -1;
	}

	public int sendData(List<Byte> data, long timeout) {
		return -1;
	}

	public int cancel() {
		return -1;
	}

	public void close() {
	}

	public void reset() {
	}

	public boolean registerListener(String filename, AudioListener listener) {
		return false;
	}

	public void stopListening() {
	}

	public boolean isReady() {
		// isReady and isOpened stay false for a channel that does not override them, so state
		// checks on such a channel always fail.
		return false;
	}

	public int exchangeFile(String comType, String filePath, ExchangeCallback callback, Mode mode) {
		return -1;
	}

	public int exchangeFile(String comType, String filePath, ExchangeCallback callback) {
		return -1;
	}

	/**
	 * download and the other void operations here simply return, so a callback passed to them on a
	 * channel without them is never called.
	 */
	public void download(String comType, DownloadCallback callback) {
	}

	public void cancelDownload(String comType, DownloadCallback callback) {
	}

	public void resume() {
	}

	public void pause() {
	}

	public ArrayList<ReportItem> getReportItems() {
		// Returns null, not an empty list, so a caller must check for null before iterating;
		// getPackets does the same.
		return null;
	}

	// Bluetooth names

	public ArrayList<ReportItem> getPackets() {
		return null;
	}

	public int openDevice4(String identifier, ExchangeCallback callback) {
		return -1;
	}

	public int openDevice(String identifier, ExchangeCallback callback, Mode mode) {
		return -1;
	}

	public int openWithPin(String identifier, String pinCode, ExchangeCallback callback, Mode mode) {
		return -1;
	}

	public void startDownload(String filePath, DownloadCallback callback) {
	}

	public int exchangeData3(List<Byte> data, long timeout, ExchangeCallback callback) {
		return -1;
	}

	public int exchangeData4(List<Byte> data, long timeout) {
		return -1;
	}

	public int cancelExchange2() {
		return -1;
	}

	public void closeDevice2() {
	}

	public void closeResource() {
	}

	/**
	 * False here means calibration did not start; this body does not use the listener.
	 */
	public boolean calibrateCommParameter(String identifier, AudioListener listener) {
		return false;
	}

	public void stopCalibrate2() {
	}

	public boolean isOpened() {
		return false;
	}

	public void breakOpenProcess() {
	}

	public int openDevice4(String identifier, AudioSetting parameter) {
		return -1;
	}

	public int openDevice2(String identifier, AudioSetting parameter, ExchangeCallback callback, Mode mode) {
		return -1;
	}

	public void suspendDownload2() {
	}

	public void newDownload(String filePath, DownloadCallback callback) {
	}
}
