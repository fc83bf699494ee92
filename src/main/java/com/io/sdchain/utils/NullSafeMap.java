/*
 * A HashMap whose put skips a null key or null value: it returns null and leaves any existing
 * mapping as it was.
 */
package com.io.sdchain.utils;

import java.util.HashMap;

/**
 * 防null值的字典
 */
public class NullSafeMap<K, V> extends HashMap<K, V> {

    @Override
    public V put(K key, V value) {
        if (key == null || value == null) {
            return null;
        }
        return super.put(key, value);
    }
}
