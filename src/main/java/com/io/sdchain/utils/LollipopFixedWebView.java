/*
 * Gives the app a WebView subclass whose every constructor hands super a context chosen by
 * wrapContext, so it can stand in for WebView in layouts. The four constructors match WebView's so
 * inflation works with any of them.
 */
package com.io.sdchain.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LollipopFixedWebView extends WebView {


    public LollipopFixedWebView(Context context) {
        super(wrapContext(context));
    }

    public LollipopFixedWebView(Context context, AttributeSet attributeSet) {
        super(wrapContext(context), attributeSet);
    }

    public LollipopFixedWebView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(wrapContext(context), attributeSet, defStyleAttr);
    }

    /**
     * Matches the four-argument WebView constructor added in API 21, so it must not be called
     * below that level.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LollipopFixedWebView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(wrapContext(context), attributeSet, defStyleAttr, defStyleRes);
    }

    // On API 21-22 the WebView gets a context built from a fresh configuration
    private static Context wrapContext(Context context) {
        // wrapContext is static because it runs in the super call, before the instance exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return context.createConfigurationContext(new Configuration());
        }
        return context;
    }
}
