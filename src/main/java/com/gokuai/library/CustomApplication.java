/*
 * Makes the running Application available as a static instance.
 */
package com.gokuai.library;

import android.app.Application;

/**
 * The application of the base library: the context its static helpers use.
 */
public class CustomApplication extends Application {
    protected static CustomApplication instance;

    public static CustomApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set when the application starts; before that, getInstance returns null.
        instance = this;
    }
}
