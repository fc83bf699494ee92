package com.io.sdchain.utils;

/**
 * Hides the middle of an account name (phone number or e-mail address).
 */
public class DataMaskUtils {

    /**
     * Keeps keepStart leading and keepEnd trailing characters and puts mask between them; a value
     * too short to hide anything is returned as it is.
     */
    public static String mask(String value, String mask, int keepStart, int keepEnd) {
        if (value == null || value.length() <= keepStart + keepEnd) {
            return value;
        }
        return value.substring(0, keepStart) + mask + value.substring(value.length() - keepEnd);
    }
}
