package com.io.sdchain.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores clicks coming less than a second after the last handled one, so a
 * double tap opens a screen only once.
 */
public abstract class SingleClickListener implements View.OnClickListener {

    private static final long MIN_INTERVAL = 1000;
    private long lastClickTime = -MIN_INTERVAL;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= MIN_INTERVAL) {
            lastClickTime = now;
            onSingleClick(v);
        }
    }

    public abstract void onSingleClick(View v);
}
