/*
 * Encodes bytes to standard Base64 text with "=" padding and decodes it back. Encoding packs each
 * three bytes into a 24-bit int, emits four 6-bit indexes into ALPHABET, and inserts a space after
 * every 15 groups. Decoding skips whitespace and control characters, so that spacing reads back,
 * and maps each four-character group to up to three bytes through charToValue.
 */
package com.io.sdchain.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * BASE64编码工具Base64Utils
 */
public final class Base64Utils {

    /* 字节编码表 */
    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                    .toCharArray();

    /**
     * The inverse of ALPHABET. '=' maps to 0 so padded groups can be combined before the padding
     * check cuts the output; any other character throws.
     */
    private static int charToValue(char ch) {
        if (ch >= 'A' && ch <= 'Z') return ch - 'A';

        if (ch >= 'a' && ch <= 'z') return ch - 'a' + 26;

        if (ch >= '0' && ch <= '9') return ch - '0' + 26 + 26;

        switch (ch) {
            case '+':
                return 62;
            case '/':
                return 63;
            case '=':
                return 0;
            default:
                throw new RuntimeException("unexpected code: " + ch);
        }
    }


    /**
     * BASE64编码 base64Encode
     *
     * @param data 要编码的字节流
     * @return 编码后的字符串
     */
    public static String encode(byte[] data) {
        int start = 0;
        int len = data.length;
        // Only a starting capacity; the output is about 4/3 of the input plus spaces, and
        // StringBuffer grows as needed.
        StringBuffer buf = new StringBuffer(data.length * 3 / 2);

        int end = len - 3;
        int i = start;
        int n = 0;

        // end = len - 3 limits the loop to complete three-byte groups; for len 5 it runs once, at
        // i = 0, and leaves two bytes.
        while (i <= end) {
            // Masking with 0xff undoes the sign extension of Java's signed bytes, so byte -1
            // contributes 255.
            int d = ((((int) data[i]) & 0x0ff) << 16) | ((((int) data[i + 1]) & 0x0ff) << 8) | (((int) data[i + 2]) & 0x0ff);

            buf.append(ALPHABET[(d >> 18) & 63]);
            buf.append(ALPHABET[(d >> 12) & 63]);
            buf.append(ALPHABET[(d >> 6) & 63]);
            buf.append(ALPHABET[d & 63]);

            i += 3;

            // n counts groups since the last space; because of the post-increment the space
            // follows the 15th group, i.e. every 60 characters.
            if (n++ >= 14) {
                n = 0;
                buf.append(" ");
            }
        }

        // Two leftover bytes fill 16 of the 24 bits and give three characters plus "="; one
        // leftover byte gives two characters plus "==". Example: bytes 0x4D 0x61 encode as "TWE=".
        if ((i - start) == (len - 2)) {
            int d = ((((int) data[i]) & 0x0ff) << 16) | ((((int) data[i + 1]) & 255) << 8);

            buf.append(ALPHABET[(d >> 18) & 63]);
            buf.append(ALPHABET[(d >> 12) & 63]);
            buf.append(ALPHABET[(d >> 6) & 63]);
            buf.append("=");
        } else if ((i - start) == (len - 1)) {
            int d = (((int) data[i]) & 0x0ff) << 16;

            buf.append(ALPHABET[(d >> 18) & 63]);
            buf.append(ALPHABET[(d >> 12) & 63]);
            buf.append("==");
        }

        return buf.toString();
    }

    /**
     * BASE64解码
     *
     * @param s BASE64编码结果字符串
     * @return 解码字节流
     */
    public static byte[] decode(String s) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            decodeInto(s, bos);
        } catch (IOException e) {
            // The output is held in memory, so an IOException is not expected here.
            throw new RuntimeException();
        }
        byte[] decodedBytes = bos.toByteArray();
        try {
            bos.close();
        } catch (IOException ex) {
            System.err.println("Error while decoding BASE64: " + ex.toString());
        }
        return decodedBytes;
    }

    private static void decodeInto(String base64, OutputStream bos)
            throws IOException {
        int len = base64.length();
        int i = 0;
        int b0, b1, b2, b3;

        while (i < len) {

            /* Skip whitespace and control characters. */
            while (i < len && base64.charAt(i) <= ' ')
                i++;

            // Trailing whitespace ends decoding here instead of reading past the end.
            if (i == len) break;

            /* Decode the next 4 characters into 3 bytes (or 2, or 1). */
            b0 = charToValue(base64.charAt(i)) << 18;
            // The input must hold complete four-character groups; a shorter tail runs past the end
            // of the string.
            b1 = charToValue(base64.charAt(i + 1)) << 12;
            b2 = charToValue(base64.charAt(i + 2)) << 6;
            b3 = charToValue(base64.charAt(i + 3));

            int d = b0 | b1 | b2 | b3;

            bos.write((d >> 16) & 0x0ff);
            // "=" in the third place means the group held one byte, and "=" in the fourth place
            // means two. Either ends decoding, so nothing after the padding is read.
            if (base64.charAt(i + 2) == '=') {
                break;
            }

            bos.write((d >> 8) & 0x0ff);
            if (base64.charAt(i + 3) == '=') {
                break;
            }

            bos.write(d & 0x0ff);
            i += 4;
        }
    }

}
