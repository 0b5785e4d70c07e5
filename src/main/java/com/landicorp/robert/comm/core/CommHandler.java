/*
 * Event codes that PlayThread and DecodeThread post as Message.what; the handler itself only binds
 * to the given looper and adds no handling.
 */
package com.landicorp.robert.comm.core;

import android.os.Handler;
import android.os.Looper;

/** Receives the events of the play and decode threads. */
public class CommHandler extends Handler {
	public static final int EVENT_PLAY_INIT_FAIL = -4;
	public static final int EVENT_RECORD_INIT_FAIL = -2;
	/** arg1: the control code of the frame played, or -1. */
	public static final int EVENT_PLAY_WRITE_COMPLETE = 0;
	public static final int EVENT_PLAY_WRITE_FAIL = -1;

	public CommHandler(Looper looper) {
		super(looper);
	}
}
