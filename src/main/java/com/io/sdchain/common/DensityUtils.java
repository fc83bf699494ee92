/*
 * Converts dp to pixels and reads the screen width from display metrics.
 */
package com.io.sdchain.common;

import android.content.Context;

/**
 * Dimension helpers.
 */
public class DensityUtils {

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 rounds: 5dp at density 1.5 gives 8.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
