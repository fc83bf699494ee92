package com.io.sdchain.stubserver;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodings shared with the signing page (src/main/assets/index.html): prefixed base58 texts with a
 * 4-byte SHA-512 check, addresses, Ed25519 verification and the transaction hash; plus TOTP and a
 * small PNG writer for captchas and currency icons.
 */
final class Codec {

    static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final byte[] ED25519_X509 = unhex("302A300506032B6570032100");

    private Codec() {
    }

    static byte[] sha512(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            for (byte[] p : parts) md.update(p);
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lowercase hex SHA-256 of the UTF-8 text: the app's wallet-password hash H. */
    static String sha256Hex(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(utf8(text))).toLowerCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x & 255));
        return sb.toString();
    }

    /** Hex to bytes, or null when the text is not hex. */
    static byte[] unhex(String s) {
        if (s == null || s.length() % 2 != 0 || !s.matches("[0-9a-fA-F]*")) return null;
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b).toLowerCase();
    }

    static String base58(byte[] b) {
        StringBuilder sb = new StringBuilder();
        BigInteger n = new BigInteger(1, b), b58 = BigInteger.valueOf(58);
        while (n.signum() > 0) {
            BigInteger[] qr = n.divideAndRemainder(b58);
            sb.append(ALPHABET.charAt(qr[1].intValue()));
            n = qr[0];
        }
        for (int i = 0; i < b.length && b[i] == 0; i++) sb.append('1');
        return sb.reverse().toString();
    }

    static byte[] unbase58(String s) {
        BigInteger n = BigInteger.ZERO;
        int zeros = 0;
        while (zeros < s.length() && s.charAt(zeros) == '1') zeros++;
        for (int i = 0; i < s.length(); i++) {
            int d = ALPHABET.indexOf(s.charAt(i));
            if (d < 0) return null;
            n = n.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(d));
        }
        byte[] mag = n.signum() == 0 ? new byte[0] : n.toByteArray();
        if (mag.length > 0 && mag[0] == 0) mag = Arrays.copyOfRange(mag, 1, mag.length);
        byte[] out = new byte[zeros + mag.length];
        System.arraycopy(mag, 0, out, zeros, mag.length);
        return out;
    }

    private static byte[] check(String prefix, byte[] data) {
        return Arrays.copyOf(sha512(utf8(prefix), data), 4);
    }

    static String encode(String prefix, byte[] data) {
        byte[] raw = Arrays.copyOf(data, data.length + 4);
        System.arraycopy(check(prefix, data), 0, raw, data.length, 4);
        return prefix + base58(raw);
    }

    /** The payload of a prefixed, checked text of the given payload size, or null. */
    static byte[] decode(String prefix, String text, int size) {
        if (text == null || !text.startsWith(prefix)) return null;
        byte[] raw = unbase58(text.substring(prefix.length()));
        if (raw == null || raw.length != size + 4) return null;
        byte[] data = Arrays.copyOf(raw, size);
        return Arrays.equals(check(prefix, data), Arrays.copyOfRange(raw, size, size + 4)) ? data : null;
    }

    static boolean isAddress(String a) {
        return decode("d", a, 20) != null;
    }

    static String addressOf(byte[] publicKey) {
        return encode("d", Arrays.copyOf(sha512(publicKey), 20));
    }

    static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        try {
            byte[] x509 = Arrays.copyOf(ED25519_X509, ED25519_X509.length + 32);
            System.arraycopy(publicKey, 0, x509, ED25519_X509.length, 32);
            // the JDK's own provider, also when a test framework has put others first
            Signature s = Signature.getInstance("Ed25519", "SunEC");
            s.initVerify(KeyFactory.getInstance("Ed25519", "SunEC").generatePublic(new X509EncodedKeySpec(x509)));
            s.update(message);
            return s.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    /** The hash a signed transaction is filed under: uppercase hex of the first half of SHA-512(blob). */
    static String txHash(byte[] blob) {
        return hex(Arrays.copyOf(sha512(blob), 32));
    }

    static String base32(byte[] b) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder sb = new StringBuilder();
        int buf = 0, bits = 0;
        for (byte x : b) {
            buf = (buf << 8) | (x & 255);
            bits += 8;
            while (bits >= 5) sb.append(abc.charAt((buf >> (bits -= 5)) & 31));
        }
        if (bits > 0) sb.append(abc.charAt((buf << (5 - bits)) & 31));
        return sb.toString();
    }

    static byte[] unbase32(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buf = 0, bits = 0;
        for (char c : s.toUpperCase().toCharArray()) {
            int v = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            if (v < 0) continue;
            buf = (buf << 5) | v;
            bits += 5;
            if (bits >= 8) out.write((buf >> (bits -= 8)) & 255);
        }
        return out.toByteArray();
    }

    /** RFC 6238 code (HMAC-SHA1, 30 s steps, 6 digits) of a base32 key at a time step. */
    static String totp(String base32Key, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(unbase32(base32Key), "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int o = h[h.length - 1] & 15;
            int bin = ((h[o] & 127) << 24) | ((h[o + 1] & 255) << 16) | ((h[o + 2] & 255) << 8) | (h[o + 3] & 255);
            return String.format("%06d", bin % 1000000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean checkTotp(String base32Key, String code) {
        long step = System.currentTimeMillis() / 30000;
        for (long s = step - 1; s <= step + 1; s++) if (totp(base32Key, s).equals(code)) return true;
        return false;
    }

    /** Digits 0-9 in a 3x5 font, rows top to bottom. */
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001010010010",
            "111101111101111", "111101111001111"};

    /** A base64 PNG showing the digits, with jitter and noise. */
    static String captchaPng(String digits) {
        int w = 120, h = 44, scale = 6;
        int[] px = new int[w * h];
        Arrays.fill(px, 0xEEF2F7);
        for (int k = 0; k < digits.length(); k++) {
            String glyph = DIGITS[digits.charAt(k) - '0'];
            int x0 = 10 + k * 27 + RANDOM.nextInt(5), y0 = 4 + RANDOM.nextInt(8), color = 0x203040 + RANDOM.nextInt(0x40) * 0x10101;
            for (int i = 0; i < 15; i++) {
                if (glyph.charAt(i) != '1') continue;
                for (int dy = 0; dy < scale; dy++)
                    for (int dx = 0; dx < scale; dx++) px[(y0 + i / 3 * scale + dy) * w + x0 + i % 3 * scale + dx] = color;
            }
        }
        for (int i = 0; i < 300; i++) px[RANDOM.nextInt(px.length)] = RANDOM.nextInt(0xFFFFFF);
        return Base64.getEncoder().encodeToString(png(w, h, px));
    }

    /** A square icon of one colour with a lighter border. */
    static byte[] iconPng(int rgb) {
        int n = 48;
        int[] px = new int[n * n];
        for (int i = 0; i < px.length; i++) {
            int x = i % n, y = i / n;
            px[i] = x < 4 || y < 4 || x >= n - 4 || y >= n - 4 ? 0xFFFFFF : rgb;
        }
        return png(n, n, px);
    }

    static byte[] png(int w, int h, int[] rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) {
                        int c = rgb[y * w + x];
                        z.write(c >> 16 & 255);
                        z.write(c >> 8 & 255);
                        z.write(c & 255);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(unhex("89504E470D0A1A0A"));
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typed = Arrays.copyOf(type.getBytes(StandardCharsets.US_ASCII), 4 + data.length);
        System.arraycopy(data, 0, typed, 4, data.length);
        CRC32 crc = new CRC32();
        crc.update(typed);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(typed);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
