/*
 * Holds the external storage path and a helper that writes a boolean into the library's private
 * preferences file.
 */
package com.gokuai.library;

import android.content.Context;
import android.os.Environment;

public final class Config {
    /**
     * Read once, when the class loads.
     */
    public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static final String SP_NAME = "gokuai_config";

    private Config() {
    }

    public static void setSpConfirmFirst(Context context, String key, boolean value) {
        // apply writes to disk in the background, but readers in this process see the new value at
        // once.
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
