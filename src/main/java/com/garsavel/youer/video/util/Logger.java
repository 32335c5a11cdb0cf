/*
 * A single shared logger that writes debug and error messages to Android's log under one fixed
 * tag.
 */
package com.garsavel.youer.video.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "youer";
    private static final Logger LOGGER = new Logger();

    public static Logger getLogger() {
        return LOGGER;
    }

    public void d(String msg) {
        Log.d(TAG, msg);
    }

    public void e(String msg) {
        Log.e(TAG, msg);
    }
}
