/*
 * Looks up one named setting, preferring a JVM system property and otherwise reading the app's
 * assets/config.properties afresh on each call.
 */
package com.ixnezo.shoushua.cardreader.modle;

import com.gokuai.library.CustomApplication;
import com.gokuai.library.util.DebugFlag;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Utils {
    private static final String CONFIG_FILE = "config.properties";

    /** A setting of the app's assets/config.properties; a system property of the same name overrides it. */
    public static String getConfig(String key) {
        // A system property is checked first and, when present, is returned without opening the
        // assets at all.
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        Properties config = new Properties();
        // try-with-resources closes the asset stream whether or not loading succeeds.
        try (InputStream in = CustomApplication.getInstance().getAssets().open(CONFIG_FILE)) {
            config.load(in);
        } catch (IOException e) {
            // A missing or unreadable file is logged only, and the empty Properties that remain
            // make the lookup return null.
            DebugFlag.logBugTracer(CONFIG_FILE + ": " + e);
        }
        // Also null when the file loaded but lacks the key, so callers must handle null either
        // way.
        return config.getProperty(key);
    }
}
