package com.io.sdchain.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.io.sdchain.base.BaseApplication;

/**
 * Small values kept across restarts (login token, user id, flags), in the app's
 * SharedPreferences. Writes take (key, value); values are Strings or Booleans.
 */
public class AppCache {

    private static volatile AppCache instance;
    private final SharedPreferences prefs;

    private AppCache(Context context) {
        prefs = context.getSharedPreferences("app_cache", Context.MODE_PRIVATE);
    }

    public static AppCache getInstance() {
        if (instance == null) {
            synchronized (AppCache.class) {
                if (instance == null) {
                    instance = new AppCache(BaseApplication.getInstance());
                }
            }
        }
        return instance;
    }

    /**
     * A Boolean is kept as a Boolean, null removes the key, anything else is kept as its text.
     */
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    public Object get(String key) {
        return prefs.getAll().get(key);
    }

    /**
     * The value as text (a Boolean flag reads as "true"), or null when the key is absent.
     */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public String getString(String key, String def) {
        String value = getString(key);
        return value == null ? def : value;
    }
}
