/*
 * Maps each short logging name onto android.util.Log: d and e go to their own levels, log goes to
 * info, and logException goes to error with the stack trace; the Log2 methods are inherited.
 */
package com.landicorp.bluetooth.comm;

import android.util.Log;
import com.landicorp.download.Log2;

/**
 * The Bluetooth manager's logger, on android.util.Log; it also answers to the downloader's
 * names (debug, info, error).
 */
public class BluetoothLog extends Log2 {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void logException(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}
}
