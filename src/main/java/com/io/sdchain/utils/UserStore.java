package com.io.sdchain.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Objects kept across restarts (the logged-in UserBean, balance and credit lists, ...). Each value
 * is Java-serialized into the app's SharedPreferences, so it comes back with its own class.
 * Writes take (value, key); a null value removes the key.
 */
public class UserStore {

    private final SharedPreferences prefs;

    public UserStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("user_store", Context.MODE_PRIVATE);
    }

    /**
     * The stored object, or null when the key is absent or its value cannot be read back.
     */
    public Object get(String key) {
        String text = prefs.getString(String.valueOf(key), null);
        if (text == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    public void put(Object value, String key) {
        if (value == null) {
            prefs.edit().remove(String.valueOf(key)).apply();
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            // Only Serializable values can be stored.
            throw new IllegalArgumentException(e);
        }
        prefs.edit().putString(String.valueOf(key), Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
    }
}
