/*
 * Stand-in written for this project for ComponentBase of MPAndroidChart (com.github.mikephil.charting),
 * which no reachable registry serves. A plain class that keeps what it is given; only the members
 * the app calls.
 */
package com.github.mikephil.charting.components;

/**
 * Part of a chart that can be switched off.
 */
public abstract class ComponentBase {
    protected boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
