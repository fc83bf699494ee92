package com.io.sdchain.utils;

import android.content.Context;

import java.util.Locale;

/**
 * The app language chosen by the user, kept in SharedPreferences: "zh", "en" or "zh_tw".
 */
public class LanguageUtils {

    private static final String PREFS = "language";
    private static final String KEY = "lang";

    /**
     * The saved code; before any choice, the code that fits the system locale.
     */
    public static String getLanguage(Context context) {
        String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
        if (saved != null) {
            return saved;
        }
        Locale locale = Locale.getDefault();
        if (!"zh".equals(locale.getLanguage())) {
            return "en";
        }
        return "TW".equals(locale.getCountry()) || "HK".equals(locale.getCountry()) ? "zh_tw" : "zh";
    }

    public static void setLanguage(Context context, String language) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, language).apply();
    }
}
