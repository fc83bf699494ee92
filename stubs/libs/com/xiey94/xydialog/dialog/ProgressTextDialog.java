/*
 * Stand-in written for this project for ProgressTextDialog of the XyDialog library
 * (com.xiey94.xydialog), which no reachable registry serves. Only the members the app calls.
 */
package com.xiey94.xydialog.dialog;

import android.content.Context;

/**
 * A spinner with a text line under it; the text can change while the dialog shows.
 */
public class ProgressTextDialog extends ProgressDialog {

    protected ProgressTextDialog(Context context, boolean cancelTouchout) {
        super(context, cancelTouchout, true);
    }

    /** Sets the text shown under the spinner. */
    public void setContext(String text) {
        textView.setText(text);
    }

    public static class Builder extends ProgressDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public Builder cancelTouchout(boolean cancelTouchout) {
            super.cancelTouchout(cancelTouchout);
            return this;
        }

        @Override
        public ProgressTextDialog progress() {
            return new ProgressTextDialog(context, cancelTouchout);
        }
    }
}
