/*
 * Maps each level name onto the matching android.util.Log call, from verbose to v through error to
 * e; exception logs at error level with the throwable's stack trace.
 */
package com.landicorp.download;

import android.util.Log;

/**
 * The SDK's logger, on android.util.Log.
 */
public class Log2 {
	public static void verbose(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void exception(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}
}
