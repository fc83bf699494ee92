package com.io.sdchain.utils;

/**
 * Formats an amount for display: plain digits, no exponent, no trailing zeros.
 */
public class AmountFormatter {

    public static String format(String amount) {
        return DecimalUtils.toPlainString(amount);
    }
}
