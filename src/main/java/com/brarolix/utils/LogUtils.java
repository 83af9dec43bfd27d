package com.brarolix.utils;

import android.util.Log;

/**
 * Log output, written only while Config.DEBUG is on.
 */
public class LogUtils {

    public static void d(String tag, String msg) {
        if (Config.DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (Config.DEBUG) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
