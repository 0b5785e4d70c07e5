/*
 * Debug logging controlled by the public DEBUG flag, which callers can change while the app runs.
 */
package com.gokuai.library.util;

import android.util.Log;

public class DebugFlag {
    public static boolean DEBUG = true;
    private static final String TAG = "gokuai";

    public static void logBugTracer(String msg) {
        logInfo(TAG, msg);
    }

    public static void logInfo(String tag, String msg) {
        if (DEBUG) {
            // String.valueOf turns a null message into the text "null".
            Log.d(tag, String.valueOf(msg));
        }
    }
}
