package com.io.sdchain.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Values derived from the wallet password. One function, the lowercase hex SHA-256 of the UTF-8
 * text, serves every name: hashPassword for the password value sent to the server, deriveKey and
 * deriveKeyBytes for the AES key of the stored wallet secret (AesUtils uses its first 16
 * characters) and digest for the txBlob encoding. They must all agree so that what one screen
 * encrypts or registers another can decrypt or verify.
 */
public class CryptoUtil {

    public static String deriveKey(String password) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The key bytes for AesUtils.encrypt(byte[], String); the same key as deriveKey.
     */
    public static byte[] deriveKeyBytes(String password) {
        return deriveKey(password).getBytes(StandardCharsets.UTF_8);
    }

    public static String hashPassword(String password) {
        return deriveKey(password);
    }

    public static String digest(String value) {
        return deriveKey(value);
    }
}
