/*
 * Returns the text of a string resource for the given context's configuration.
 */
package com.io.sdchain.utils;

import android.content.Context;

/**
 * String resource look-up.
 */
public class TextResolver {

    public static String resolve(Context context, int resId) {
        return context.getString(resId);
    }
}
