package cn.rongcloud.rtc.utils;

import java.security.SecureRandom;

/**
 * Random 128-bit identifiers written as 22 characters: the 16 bytes in URL-safe base64 without
 * padding.
 */
public class UUID22 {
    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private UUID22() {
    }

    public static String getUUID22() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        // Version 4 / IETF variant bits, as a random UUID has them.
        bytes[6] = (byte) ((bytes[6] & 0x0f) | 0x40);
        bytes[8] = (byte) ((bytes[8] & 0x3f) | 0x80);
        StringBuilder sb = new StringBuilder(22);
        int buffer = 0;
        int bits = 0;
        // Bits go in 8 at a time and come out 6 at a time, so 16 bytes give 21 characters for 126
        // bits. The buffer's high bits overflow and drop out; only the pending low bits are read,
        // masked to 6.
        for (byte b : bytes) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 6) {
                bits -= 6;
                sb.append(ALPHABET[(buffer >> bits) & 0x3f]);
            }
        }
        if (bits > 0) {
            // 128 bits leave 2 bits over, written as the last (22nd) character.
            sb.append(ALPHABET[(buffer << (6 - bits)) & 0x3f]);
        }
        return sb.toString();
    }
}
