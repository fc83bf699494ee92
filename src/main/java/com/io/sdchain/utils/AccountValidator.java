package com.io.sdchain.utils;

import android.util.Patterns;

/**
 * Tells e-mail addresses from other account names (phone numbers).
 */
public class AccountValidator {

    public static boolean isEmail(String account) {
        return account != null && Patterns.EMAIL_ADDRESS.matcher(account).matches();
    }
}
