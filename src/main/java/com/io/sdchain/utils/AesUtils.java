/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, and passes ciphertext
 * around as Base64 text through Base64Utils. Each call builds the key from the first 16 bytes of
 * its input, so the String and byte-array overloads agree when given the same bytes. decrypt
 * reverses encrypt only with the same key.
 */
package com.io.sdchain.utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {

    /**
     * AES对称加密算法
     *
     * @param key 对称(AES)加密秘钥
     * @param content      原明文内容
     */
    public static String encrypt(String key, String content) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyBytes;
        SecretKeySpec secretKey;
        // Arrays.copyOf fixes the length at 16 bytes: longer keys are cut and shorter ones are
        // padded with zero bytes, so the result is always an AES-128 key.
        keyBytes = Arrays.copyOf(key.getBytes("utf-8"), 16);  //以AES128加密为例，秘钥就不能超过16位字符串。超过直接截取
        secretKey = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        byte[] byteContent = content.getBytes("utf-8");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        // PKCS5 padding always adds 1 to 16 bytes, so a 5-byte UTF-8 input gives one 16-byte block
        // and a 16-byte input gives 32 bytes.
        byte[] result = cipher.doFinal(byteContent);
        return Base64Utils.encode(result);
    }

    /**
     * AES对称加密算法, with the key given as bytes: the first 16 are used, the same bytes the String
     * version takes from a key whose UTF-8 form they are.
     */
    public static String encrypt(byte[] key, String content) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
            return Base64Utils.encode(cipher.doFinal(content.getBytes("utf-8")));
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            // Checked crypto and encoding failures are rethrown unchecked, unlike the String
            // overload, which declares them.
            throw new IllegalStateException(e);
        }
    }

    /**
     * aes对称解密算法
     *
     * @param key      对称(AES)加密秘钥
     * @param cryptomsg 秘文内容
     */
    public static String decrypt(String key, String cryptomsg) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyBytes = Arrays.copyOf(key.getBytes("utf-8"), 16);  //以AES128加密为例，秘钥就不能超过16位字符串。超过直接截取
        SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        // The input must be Base64 as produced by encrypt; with a wrong key or altered text,
        // doFinal usually fails with BadPaddingException.
        byte[] decode = Base64Utils.decode(cryptomsg);
        byte[] result = cipher.doFinal(decode);
        return new String(result, "utf-8");
    }
}
