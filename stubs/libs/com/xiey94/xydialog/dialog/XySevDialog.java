/*
 * Stand-in written for this project for XySevDialog of the XyDialog library (com.xiey94.xydialog),
 * which no reachable registry serves. Only the members the app calls.
 */
package com.xiey94.xydialog.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Input sheets: the password / verification-code sheets (createSeVDialog4/5/6, callbacks through
 * {@link Action}) and the image-captcha dialog (createCodeDialog, callbacks through
 * {@link ActionListener}). Callers close the dialog themselves in their callbacks.
 */
public class XySevDialog extends Dialog {
    private TextView hint;
    private EditText editText;
    private ImageView imageView;

    /** Password sheet callbacks: {@code func} on confirm with the typed text, {@code func1} on close. */
    public interface Action {
        void func(XySevDialog dialog, String value);

        void func1(XySevDialog dialog);
    }

    /** Captcha dialog callbacks. */
    public interface ActionListener {
        /** Confirm with a non-empty code. */
        void confirm(XySevDialog dialog, String value);

        void cancel(XySevDialog dialog);

        /** The image was tapped: the caller loads a new one into {@link #getImageView()}. */
        void refresh(XySevDialog dialog);

        /** Confirm with an empty code. */
        void empty(XySevDialog dialog);
    }

    private XySevDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /** Line for error messages under the input, empty at first. */
    public TextView getHint() {
        return hint;
    }

    public EditText getEditText() {
        return editText;
    }

    /** The captcha image (createCodeDialog only). */
    public ImageView getImageView() {
        return imageView;
    }

    /**
     * True starts a fresh entry: the input is cleared and focused with the keyboard shown. False (a
     * refreshed image) keeps what was typed.
     */
    public void showInput(boolean show) {
        if (!show) return;
        editText.setText("");
        hint.setText("");
        editText.requestFocus();
        if (getWindow() != null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    public static class Builder {
        private final Context context;
        private String title;
        private boolean cancelTouchout = true;
        private boolean allWidth;
        private int gravity = Gravity.CENTER;
        private Action action;
        private ActionListener actionListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder cancelTouchout(boolean cancelTouchout) {
            this.cancelTouchout = cancelTouchout;
            return this;
        }

        /** True spreads the sheet over the whole screen width. */
        public Builder allWidth(boolean allWidth) {
            this.allWidth = allWidth;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setCallback(Action action) {
            this.action = action;
            return this;
        }

        public Builder setActionListener(ActionListener actionListener) {
            this.actionListener = actionListener;
            return this;
        }

        /** Numeric code sheet (e.g. a Google authenticator code). */
        public XySevDialog createSeVDialog4() {
            return createSheet(InputType.TYPE_CLASS_NUMBER);
        }

        /** Password sheet. */
        public XySevDialog createSeVDialog5() {
            return createSheet(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        /** Password sheet (login password). */
        public XySevDialog createSeVDialog6() {
            return createSheet(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        private XySevDialog createSheet(int inputType) {
            XySevDialog dialog = new XySevDialog(context);
            LinearLayout box = frame(dialog);
            dialog.editText.setInputType(inputType);
            box.addView(dialog.editText);
            box.addView(dialog.hint);
            Button confirm = new Button(context);
            confirm.setText(android.R.string.ok);
            confirm.setOnClickListener(v -> {
                if (action != null) action.func(dialog, dialog.editText.getText().toString().trim());
            });
            box.addView(confirm);
            return finish(dialog, box, v -> {
                if (action != null) action.func1(dialog);
            });
        }

        /** Captcha dialog: image (tap to refresh), code input, cancel and confirm. */
        public XySevDialog createCodeDialog() {
            XySevDialog dialog = new XySevDialog(context);
            LinearLayout box = frame(dialog);
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(dialog.editText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            dialog.imageView = new ImageView(context);
            dialog.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            dialog.imageView.setOnClickListener(v -> {
                if (actionListener != null) actionListener.refresh(dialog);
            });
            row.addView(dialog.imageView, new LinearLayout.LayoutParams(ProgressDialog.dp(context, 100),
                    ProgressDialog.dp(context, 40)));
            box.addView(row);
            box.addView(dialog.hint);
            LinearLayout buttons = new LinearLayout(context);
            Button cancel = new Button(context);
            cancel.setText(android.R.string.cancel);
            cancel.setOnClickListener(v -> {
                if (actionListener != null) actionListener.cancel(dialog);
            });
            Button confirm = new Button(context);
            confirm.setText(android.R.string.ok);
            confirm.setOnClickListener(v -> {
                if (actionListener == null) return;
                String code = dialog.editText.getText().toString().trim();
                if (code.isEmpty()) {
                    actionListener.empty(dialog);
                } else {
                    actionListener.confirm(dialog, code);
                }
            });
            buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            buttons.addView(confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            box.addView(buttons);
            return finish(dialog, box, null);
        }

        /** The sheet's column and its shared input and hint views; finish() adds the title row. */
        private LinearLayout frame(XySevDialog dialog) {
            int pad = ProgressDialog.dp(context, 16);
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(pad, pad, pad, pad);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.WHITE);
            bg.setCornerRadius(allWidth ? 0 : ProgressDialog.dp(context, 8));
            box.setBackground(bg);
            dialog.editText = new EditText(context);
            dialog.editText.setSingleLine(true);
            dialog.hint = new TextView(context);
            dialog.hint.setTextColor(Color.RED);
            return box;
        }

        /** Title row (with a close button when {@code onClose} is given), content view and window. */
        private XySevDialog finish(XySevDialog dialog, LinearLayout box, View.OnClickListener onClose) {
            LinearLayout titleRow = new LinearLayout(context);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(17);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setTextColor(Color.BLACK);
            titleRow.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (onClose != null) {
                TextView close = new TextView(context);
                close.setText("\u2715");
                close.setTextSize(18);
                close.setPadding(ProgressDialog.dp(context, 12), 0, 0, 0);
                close.setOnClickListener(onClose);
                titleRow.addView(close);
            }
            box.addView(titleRow, 0);
            dialog.setContentView(box);
            dialog.setCanceledOnTouchOutside(cancelTouchout);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(gravity);
                int width = context.getResources().getDisplayMetrics().widthPixels;
                window.setLayout(allWidth ? WindowManager.LayoutParams.MATCH_PARENT : (int) (width * 0.85f),
                        WindowManager.LayoutParams.WRAP_CONTENT);
            }
            return dialog;
        }
    }
}
