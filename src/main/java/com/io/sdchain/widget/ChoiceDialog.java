/*
 * The Builder only collects listeners and the cancelable flag; create() picks the option set,
 * builds a vertical white column with one centred row per option, a divider after each and a grey
 * cancel row at the bottom, then anchors the window to the screen bottom at full width.
 */
package com.io.sdchain.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.io.sdchain.R;

/**
 * Bottom sheet of options with a cancel row. With any language listener set it offers the three
 * languages (simplified Chinese, English, traditional Chinese); otherwise create wallet (first) and
 * import wallet (second). Listeners get the option label, the dialog and the option index, and
 * close the dialog themselves.
 */
public class ChoiceDialog extends Dialog {

    public interface OnChoiceClickListener {
        void onClick(Object item, Dialog dialog, int which);
    }

    /**
     * Private, so a dialog comes only from Builder.create; the title feature has to be dropped
     * here, before create() sets the content view.
     */
    private ChoiceDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class Builder {
        private final Context context;
        private OnChoiceClickListener firstListener;
        private OnChoiceClickListener secondListener;
        private OnChoiceClickListener chineseListener;
        private OnChoiceClickListener englishListener;
        private OnChoiceClickListener traditionalChineseListener;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        /** First option: create wallet. */
        public Builder setFirstClickListener(OnChoiceClickListener listener) {
            firstListener = listener;
            return this;
        }

        /** Second option: import wallet. */
        public Builder setSecondClickListener(OnChoiceClickListener listener) {
            secondListener = listener;
            return this;
        }

        public Builder setChineseListener(OnChoiceClickListener listener) {
            chineseListener = listener;
            return this;
        }

        public Builder setEnglishListener(OnChoiceClickListener listener) {
            englishListener = listener;
            return this;
        }

        public Builder setTraditionalChineseListener(OnChoiceClickListener listener) {
            traditionalChineseListener = listener;
            return this;
        }

        /** False keeps the dialog open on Back and outside touches. */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public ChoiceDialog create() {
            ChoiceDialog dialog = new ChoiceDialog(context);
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setBackgroundColor(Color.WHITE);
            int[] labels;
            OnChoiceClickListener[] listeners;
            // Setting even one language listener switches to the language set and ignores the
            // wallet listeners; a language left without a listener still gets a row, but tapping
            // it does nothing.
            if (chineseListener != null || englishListener != null || traditionalChineseListener != null) {
                labels = new int[]{R.string.widgets_language_zh, R.string.widgets_language_en, R.string.widgets_language_zh_tw};
                listeners = new OnChoiceClickListener[]{chineseListener, englishListener, traditionalChineseListener};
            } else {
                labels = new int[]{R.string.widgets_create_wallet, R.string.widgets_import_wallet};
                listeners = new OnChoiceClickListener[]{firstListener, secondListener};
            }
            // The labels and listeners arrays are built with the same length, so index i pairs
            // each label with its listener.
            for (int i = 0; i < labels.length; i++) {
                final String item = context.getString(labels[i]);
                final OnChoiceClickListener listener = listeners[i];
                // Captured per row, so the listener learns the position: in the language set,
                // English reports 1.
                final int which = i;
                box.addView(row(item, Color.parseColor("#333333"), v -> {
                    // With no listener, a tap neither calls back nor dismisses, so the dialog
                    // stays open.
                    if (listener != null) listener.onClick(item, dialog, which);
                }));
                View divider = new View(context);
                divider.setBackgroundColor(Color.parseColor("#EFEFF5"));
                // The divider after the last option is 8dp thick and sets the cancel row apart;
                // the others are 1px lines, e.g. with the two wallet options, the divider after
                // index 1 is the thick one.
                box.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, which == labels.length - 1 ? dp(8) : 1));
            }
            // Cancel only dismisses; no option listener is called.
            box.addView(row(context.getString(R.string.widgets_choice_cancel), Color.parseColor("#959595"), v -> dialog.dismiss()));
            dialog.setContentView(box);
            dialog.setCancelable(cancelable);
            // The transparent background drops the default window frame, so only the white column
            // shows, full width along the bottom edge.
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.BOTTOM);
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
            return dialog;
        }

        private TextView row(String text, int color, View.OnClickListener listener) {
            TextView row = new TextView(context);
            row.setText(text);
            row.setTextColor(color);
            row.setTextSize(16);
            row.setGravity(Gravity.CENTER);
            row.setPadding(0, dp(14), 0, dp(14));
            row.setOnClickListener(listener);
            return row;
        }

        private int dp(float dp) {
            // Converts dp to pixels, rounding to the nearest pixel: 14dp at density 2.75 is 38.5 +
            // 0.5, so 39px.
            return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
        }
    }
}
