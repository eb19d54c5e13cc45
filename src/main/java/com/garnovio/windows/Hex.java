/*
 * Converts between byte arrays and text: hex in both directions, printable ASCII, BCD digits,
 * padded tag labels and masked card numbers. All methods are static and stateless, sharing only
 * the uppercase digit table. A null input yields an empty array, an empty string or placeholder
 * text rather than an exception.
 */
package com.garnovio.windows;

import java.util.Locale;

/** Hexadecimal conversion. */
public final class Hex {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private Hex() {}

    public static byte[] bytes(String value) {
        if (value == null) {
            return new byte[0];
        }
        // Removes every non-hex character first, so "A0 00:03" gives three bytes; an odd number of
        // remaining digits throws.
        String text = value.replaceAll("[^0-9A-Fa-f]", "");
        if (text.length() % 2 != 0) {
            throw new IllegalArgumentException("十六进制长度必须为偶数");
        }
        byte[] result = new byte[text.length() / 2];
        for (int index = 0; index < result.length; index++) {
            int high = Character.digit(text.charAt(index * 2), 16);
            int low = Character.digit(text.charAt(index * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("包含非十六进制字符");
            }
            result[index] = (byte) ((high << 4) | low);
        }
        return result;
    }

    public static String string(byte[] value) {
        if (value == null) {
            return "";
        }
        StringBuilder output = new StringBuilder(value.length * 2);
        for (byte item : value) {
            // Masks each nibble so negative bytes print correctly, for example (byte) 0xA0 gives
            // "A0".
            output.append(DIGITS[(item >> 4) & 0x0F]).append(DIGITS[item & 0x0F]);
        }
        return output.toString();
    }

    public static String ascii(byte[] value) {
        if (value == null) {
            return "";
        }
        StringBuilder output = new StringBuilder(value.length);
        for (byte item : value) {
            int code = item & 0xFF;
            // Non-printable bytes become spaces, and trim then drops them at either end while
            // inner gaps stay.
            output.append(code >= 0x20 && code < 0x7F ? (char) code : ' ');
        }
        return output.toString().trim();
    }

    public static String bcd(byte[] value) {
        if (value == null) {
            return "";
        }
        StringBuilder output = new StringBuilder(value.length * 2);
        for (byte item : value) {
            int high = (item >> 4) & 0x0F;
            int low = item & 0x0F;
            // Nibbles A to F become '?', which callers remove or reject with digit patterns.
            output.append(high <= 9 ? (char) ('0' + high) : '?');
            output.append(low <= 9 ? (char) ('0' + low) : '?');
        }
        return output.toString();
    }

    /**
     * Pads to 2, 4, 6 or 8 hex digits by magnitude, so 0x5A gives "5A" and 0x9F37 gives "9F37".
     */
    public static String tag(int tag) {
        if (tag <= 0xFF) {
            return String.format(Locale.ROOT, "%02X", tag);
        }
        if (tag < 0x10000) {
            return String.format(Locale.ROOT, "%04X", tag);
        }
        if (tag < 0x1000000) {
            return String.format(Locale.ROOT, "%06X", tag);
        }
        return String.format(Locale.ROOT, "%08X", tag);
    }

    /**
     * Keeps the first six and last four characters around a fixed mask; anything under ten
     * characters becomes "****" so the two ends never overlap.
     */
    public static String maskNumber(String number) {
        if (number == null) {
            return "芯片未公开";
        }
        if (number.length() < 10) {
            return "****";
        }
        return number.substring(0, 6) + " **** " + number.substring(number.length() - 4);
    }
}
