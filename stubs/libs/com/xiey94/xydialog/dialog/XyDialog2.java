/*
 * Stand-in written for this project for XyDialog2 of the XyDialog library (com.xiey94.xydialog),
 * which no reachable registry serves. Only the members the app calls.
 */
package com.xiey94.xydialog.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Message dialog with one or two buttons: a notice (confirm/cancel), a one-button notice, and the
 * fingerprint prompts whose message view carries the app's {@code R.id.message} id.
 */
public class XyDialog2 extends Dialog {
    private View view;

    /** Button callback: {@code data} is the tapped button, {@code which} is BUTTON_POSITIVE/NEGATIVE. */
    public interface OnClickListener {
        void onClick(Object data, Dialog dialog, int which);
    }

    private XyDialog2(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /** The dialog's content view. */
    public View getView() {
        return view;
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private int gravity = Gravity.CENTER;
        private String positiveText;
        private String negativeText;
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int resId) {
            return title(context.getString(resId));
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder message(int resId) {
            return message(context.getString(resId));
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /** Window gravity, e.g. {@link Gravity#CENTER} or {@link Gravity#BOTTOM}. */
        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setPositiveButtonListener(String text, OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButtonListener(String text, OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /** Title, message and the negative and positive buttons. */
        public XyDialog2 createNoticeDialog() {
            return build(title, message, true);
        }

        /** Title, message and only the positive button. */
        public XyDialog2 createFocusUpdateDialog() {
            return build(title, message, false);
        }

        /** Fingerprint prompt shown while a fingerprint is read; one button. */
        public XyDialog2 certifyFiFingerprin() {
            return build(title, message != null ? message : "请验证指纹", false);
        }

        /** Fingerprint prompt for switching fingerprint login off; one button. */
        public XyDialog2 certifyCancelFiFingerprin() {
            return build(title, message != null ? message : "请验证指纹以关闭指纹登录", false);
        }

        private XyDialog2 build(CharSequence title, CharSequence message, boolean withNegative) {
            XyDialog2 dialog = new XyDialog2(context);
            int pad = ProgressDialog.dp(context, 20);
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(pad, pad, pad, pad / 2);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.WHITE);
            bg.setCornerRadius(ProgressDialog.dp(context, 8));
            box.setBackground(bg);
            if (title != null) {
                TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setTextSize(17);
                titleView.setTypeface(Typeface.DEFAULT_BOLD);
                titleView.setTextColor(Color.BLACK);
                titleView.setGravity(Gravity.CENTER);
                titleView.setPadding(0, 0, 0, pad / 2);
                box.addView(titleView);
            }
            TextView messageView = new TextView(context);
            // The app looks the message up with its own R.id.message, the id of the library layout.
            int messageId = context.getResources().getIdentifier("message", "id", context.getPackageName());
            messageView.setId(messageId != 0 ? messageId : android.R.id.message);
            messageView.setText(message);
            messageView.setTextSize(15);
            messageView.setTextColor(Color.DKGRAY);
            messageView.setGravity(Gravity.CENTER);
            box.addView(messageView);
            LinearLayout buttons = new LinearLayout(context);
            buttons.setPadding(0, pad / 2, 0, 0);
            if (withNegative) {
                buttons.addView(button(dialog, negativeText, negativeListener, BUTTON_NEGATIVE),
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            buttons.addView(button(dialog, positiveText, positiveListener, BUTTON_POSITIVE),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            box.addView(buttons);
            dialog.view = box;
            dialog.setContentView(box);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
                window.setGravity(gravity);
                window.setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f),
                        WindowManager.LayoutParams.WRAP_CONTENT);
            }
            return dialog;
        }

        /** A button without a listener just closes the dialog. */
        private Button button(XyDialog2 dialog, String text, OnClickListener listener, int which) {
            Button button = new Button(context);
            button.setText(text != null ? text : context.getString(
                    which == BUTTON_POSITIVE ? android.R.string.ok : android.R.string.cancel));
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setTextColor(which == BUTTON_POSITIVE ? 0xFF3F8FFF : Color.GRAY);
            button.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(v, dialog, which);
                } else {
                    dialog.dismiss();
                }
            });
            return button;
        }
    }
}
