/*
 * Wraps Log.d behind Config.debug, so nothing is logged unless debug is on.
 */
package com.cylalix.audio.driver.core.VI.support;

import android.util.Log;

/**
 * 调试日志：仅在调试模式下输出
 */
public class LogUtil {
	public static void log(String tag, String msg) {
		if (Config.debug) {
			Log.d(tag, msg);
		}
	}
}
