package com.io.sdchain.utils;

import android.util.Log;

/**
 * Debug log. Output appears only when the "SDChain" tag is enabled for DEBUG
 * (adb shell setprop log.tag.SDChain DEBUG), so release builds print nothing.
 */
public class LogUtils {

    private static final String TAG = "SDChain";

    public static void log(String message) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, message);
        }
    }

    public static void print(String message) {
        log(message);
    }

    public static void d(String message) {
        log(message);
    }

    public static void debug(String message) {
        log(message);
    }

    public static void info(String message) {
        log(message);
    }
}
