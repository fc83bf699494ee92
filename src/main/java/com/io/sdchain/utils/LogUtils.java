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
}
