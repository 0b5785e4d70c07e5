/*
 * Takes the replies that CommThread has queued in ccidCache, one per call, for the receive-only
 * wait in BlueToothApi.
 */
package com.cylalix.bluetoothsdk.util;

import com.cylalix.bluetoothsdk.connect.CommThread;

/**
 * 取出CommThread已拼好的应答
 */
public class Protocols {

	/**
	 * 取下一条应答放入buffer，返回其长度；暂无应答时返回0
	 */
	public static int getNextCCID(byte[] buffer) {
		byte[] next = CommThread.ccidCache.poll();
		if (next == null) {
			return 0;
		}
		// A reply longer than buffer is cut to buffer.length, and the rest of it is lost.
		int len = Math.min(next.length, buffer.length);
		System.arraycopy(next, 0, buffer, 0, len);
		return len;
	}
}
