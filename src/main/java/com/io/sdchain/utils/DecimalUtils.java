/*
 * Decimal helpers on BigDecimal that take and return strings, for subtraction and fixed-scale
 * formatting. toBigDecimal and toPlainString turn empty or unparsable text into zero, so callers
 * get numbers back instead of exceptions. Results come back as plain strings without exponent
 * notation. Fixed-scale formatting truncates toward zero (ROUND_DOWN).
 */
package com.io.sdchain.utils;

import android.text.TextUtils;
import android.util.Log;

import java.math.BigDecimal;

public class DecimalUtils {
    /**
     * double 相减
     */
    public static String subtractUnclamped(String d1, String d2) {
        // Unlike subtract, the result may be negative: "1" minus "2.5" gives "-1.5".
        BigDecimal bigDecimal1 = toBigDecimal(d1);
        BigDecimal bigDecimal2 = toBigDecimal(d2);
        BigDecimal subtract = bigDecimal1.subtract(bigDecimal2);
        return subtract.toPlainString();
    }


    /**
     * double 相减，差值小于等于0 返回0
     */
    public static String subtract(String d1, String d2) {
        return subtractClamped(d1, d2);
    }

    public static BigDecimal toBigDecimal(String str) {
        BigDecimal bigDecimal = null;
        try {
            if (!TextUtils.isEmpty(str)) {
                bigDecimal = new BigDecimal(str);
            } else {
                bigDecimal = new BigDecimal(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bigDecimal = new BigDecimal(0);
        }
        // stripTrailingZeros turns "1.500" into 1.5 but "100" into 1E+2, so callers need
        // toPlainString to avoid exponent form.
        return bigDecimal.stripTrailingZeros();
    }


    public static String toPlainString(String str) {
        BigDecimal bigDecimal = null;
        try {
            if (!TextUtils.isEmpty(str)) {
                bigDecimal = new BigDecimal(str);
            } else {
                bigDecimal = new BigDecimal(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bigDecimal = new BigDecimal(0);
        }
        return bigDecimal.stripTrailingZeros().toPlainString();
    }


    /**
     * double 相差，差值小于等于0 返回0
     */
    public static String subtractClamped(String d1, String d2) {
        BigDecimal bigDecimal1 = null;
        BigDecimal bigDecimal2 = null;
        try {
            if (!TextUtils.isEmpty(d1)) {
                bigDecimal1 = new BigDecimal(d1);
            } else {
                bigDecimal1 = new BigDecimal(0);
            }
            // d2 has no empty check, so an empty, null or invalid d2 lands in the catch and gives
            // "0".
            bigDecimal2 = new BigDecimal(d2);
            // A difference of zero or less returns "0": "5" minus "7" gives "0", while "5" minus
            // "1.25" gives "3.75".
            if (bigDecimal2.compareTo(bigDecimal1) == 1) {
                return "0";
            }
            if (bigDecimal2.compareTo(bigDecimal1) == 0) {
                return "0";
            }
            BigDecimal subtract = bigDecimal1.subtract(bigDecimal2);
            return subtract.stripTrailingZeros().toPlainString();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return new BigDecimal(0).stripTrailingZeros().toPlainString();
    }


    public static String formatScale(String s, int scale) {
        BigDecimal bigDecimal = toBigDecimal(s);
        // ROUND_DOWN truncates toward zero: at scale 4, "1.23456" gives "1.2345", "-1.23456" gives
        // "-1.2345" and "2" gives "2.0000".
        return bigDecimal.setScale(scale, BigDecimal.ROUND_DOWN).toPlainString();
    }

    public static String format(String s, Integer scale) {
        return formatScale(s, scale);
    }

    public static String formatScale(BigDecimal bigDecimal, int scale) {
        return bigDecimal.setScale(scale, BigDecimal.ROUND_DOWN).toPlainString();
    }


    /**
     * 4位小数
     */
    public static String format4(String s) {
        return formatScale(s, 4);
    }

    public static String format4OrZero(String s) {
        // "0" and null return "0" directly, but "0.0" still goes through format4 and gives
        // "0.0000".
        if ("0".equals(s) || s == null) {
           return "0";
        }
        return format4(s);
    }


    /**
     * 6位小数，且保留有效位数0
     */
    public static String format6(String s) {
        return formatScale(s, 6);
    }

    /**
     * 6位小数，去掉无效的0
     */
    public static String format6Trimmed(String s) {
        return formatTrimmed(s, 6);
    }


    public static String formatTrimmed(String s, int scale) {
        //去除格式的0
        if (s.equals("0")){
            // s must be non-null, since equals is called on it; only the exact string "0" returns
            // early.
            return s;
        }
        BigDecimal bigDecimal = toBigDecimal(s);
        Log.e("------------",bigDecimal.setScale(scale, BigDecimal.ROUND_DOWN).stripTrailingZeros().toPlainString());
        // Truncates to the scale, then strips trailing zeros: "1.2300009" at scale 6 gives "1.23".
        return toPlainString(formatScale(bigDecimal, scale));
    }

    public static String stripZeros(String value) {
        try {
            // The value passes through double, so digits beyond double precision may change;
            // "2.500" gives "2.5", and unparsable text comes back unchanged.
            return BigDecimal.valueOf(Double.parseDouble(value)).stripTrailingZeros().toPlainString();
        } catch (Exception e) {
            return value;
        }
    }
}
