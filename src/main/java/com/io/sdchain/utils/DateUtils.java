/*
 * Formats timestamps given as strings. Exactly 13 digits are read as epoch milliseconds, exactly
 * 10 as epoch seconds, and anything else is returned unchanged; null, empty or "null" give "".
 */
package com.io.sdchain.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static String formatTime(String time) {
        return formatTimeWithPattern(time, "yyyy-MM-dd HH:mm:ss");
    }


    public static String formatShortTime(String time) {
        return formatTimeWithPattern(time, "MM-dd HH:mm:ss");
    }


    public static String formatTimeWithPattern(String time, String pattern) {
        String result = "";
        if (time != null && !time.isEmpty() && !time.equals("null")) {
            String defaultPattern = "yyyy-MM-dd HH:mm:ss";
            if (pattern == null || pattern.isEmpty()) {
                pattern = defaultPattern;
            }

            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Example: "1000" has four digits and is returned as is, while a 10-digit value gets
            // "000" appended to become milliseconds. SimpleDateFormat uses the device's default
            // time zone and locale.
            if (time.length() == 13 && time.matches("\\d+")) {
                result = format.format(new Date(Long.valueOf(time)));
            } else if (time.length() == 10 && time.matches("\\d+")) {
                result = format.format(new Date(Long.valueOf(time + "000")));
            } else {
                result = time;
            }

            return result;
        } else {
            return result;
        }
    }


}
