/*
 * A singleton LogWriter that sends both log and write to android.util.Log at debug level, with the
 * file name used as the tag.
 */
package com.landicorp.robert.comm.control;

import android.util.Log;

/** The SDK's debug log: one log (tag) per file name, written to the Android log. */
public class ControlLogger implements LogWriter {
	private static final ControlLogger INSTANCE = new ControlLogger();

	public static ControlLogger getInstance() {
		return INSTANCE;
	}

	@Override
	public void log(String file, String msg) {
		Log.d(file, msg);
	}

	@Override
	public void write(String file, String msg) {
		log(file, msg);
	}
}
