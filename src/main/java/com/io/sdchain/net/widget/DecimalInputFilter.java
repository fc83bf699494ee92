/*
 * Filters input so that an edit is kept only if the resulting text stays a plain decimal within
 * the digit limits, returning null to accept the change as typed and an empty string to reject it.
 */
package com.io.sdchain.net.widget;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

public class DecimalInputFilter implements InputFilter {

    private String allowedChars = "1234567890.0";

    private int maxIntegerDigits = 16;
    private int maxDecimalDigits = 4;

    public DecimalInputFilter() {
        this.maxIntegerDigits = 16;
        this.maxDecimalDigits = 4;
    }

    public DecimalInputFilter(int maxIntegerDigits, int maxDecimalDigits) {
        this.maxIntegerDigits = maxIntegerDigits;
        this.maxDecimalDigits = maxDecimalDigits;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (TextUtils.isEmpty(source)) {
            //backspace.
            return null;
        }
        for (int i = 0; i < source.length(); i++) {
            if (!allowedChars.contains(String.valueOf(source.charAt(i)))) {
                return "";
            }
        }
        // The checks run on the text as it would look with the new characters inserted at dstart.
        StringBuilder builder = new StringBuilder(dest);
        builder.insert(dstart, source);
        // A second point makes no number.
        if (builder.indexOf(".") != builder.lastIndexOf(".")) {
            return "";
        }
        // split drops trailing empty strings, so "12." is checked as the integer part "12"; with
        // the defaults, typing 6 at the end of "1.2345" gives "1.23456", five decimals against
        // four, so the edit is rejected.
        String[] split = builder.toString().split("\\.");
        if (split.length == 2) {
            if (split[1].length() > maxDecimalDigits) {
                return "";
            }
            if (split[0].length() > maxIntegerDigits) {
                return "";
            }
        }
        if (split.length == 1) {
            if (split[0].length() > maxIntegerDigits)
                return "";
        }

        return source;
    }
}
