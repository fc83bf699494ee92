/*
 * Stand-in written for this project for ProgressDialog of the XyDialog library
 * (com.xiey94.xydialog), which no reachable registry serves. Only the members the app calls.
 */
package com.xiey94.xydialog.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small centred spinner that blocks the screen while a request runs. Built with
 * {@code new ProgressDialog.Builder(context).progress()}.
 */
public class ProgressDialog extends Dialog {
    /** Label under the spinner; only {@link ProgressTextDialog} shows it. */
    protected TextView textView;

    protected ProgressDialog(Context context, boolean cancelTouchout, boolean withText) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = dp(context, 20);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(dp(context, 8));
        box.setBackground(bg);
        box.addView(new ProgressBar(context));
        if (withText) {
            textView = new TextView(context);
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(0, pad / 2, 0, 0);
            box.addView(textView);
        }
        setContentView(box);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCanceledOnTouchOutside(cancelTouchout);
    }

    static int dp(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static class Builder {
        protected final Context context;
        protected boolean cancelTouchout = true;

        public Builder(Context context) {
            this.context = context;
        }

        /** Whether a touch outside the dialog closes it. */
        public Builder cancelTouchout(boolean cancelTouchout) {
            this.cancelTouchout = cancelTouchout;
            return this;
        }

        public ProgressDialog progress() {
            return new ProgressDialog(context, cancelTouchout, false);
        }
    }
}
