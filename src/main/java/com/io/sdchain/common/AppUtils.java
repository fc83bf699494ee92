package com.io.sdchain.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Information about the installed app.
 */
public class AppUtils {

    /**
     * The versionCode of the installed package, or 0 when it cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Prefix of the "ignore this update" key; readers build the same key from getVersionCode.
     */
    public static String getKeyPrefix(Context context) {
        return String.valueOf(getVersionCode(context));
    }
}
