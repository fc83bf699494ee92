package com.io.sdchain.utils;

/**
 * A deterministic hash of a string (null is hashed as "null").
 */
public class HashUtil {

    public static String hash(String value) {
        return CryptoUtil.deriveKey(String.valueOf(value));
    }
}
