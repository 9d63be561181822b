/*
 * Formats bytes and numbers as upper-case hex for logs and display.
 */
package com.jalvotec.android.scioconnection.utils;

public class Utils {

    /**
     * Each byte as two hex digits followed by a space, e.g. "01 BA 04 ".
     */
    public static String asHexString(byte[] bytes) {
        // Three characters per byte: two digits and the space.
        final StringBuilder stringBuilder = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            // A negative byte prints as unsigned, so -70 gives "BA".
            stringBuilder.append(String.format("%02X ", b));
        }
        return stringBuilder.toString();
    }

    /**
     * Upper-case hex digits, with a "0x" prefix when asked; 87 gives "0x57".
     */
    public static String asHexString(long value, boolean withPrefix) {
        // Long.toHexString is unsigned, so -1 gives "FFFFFFFFFFFFFFFF".
        return (withPrefix ? "0x" : "") + Long.toHexString(value).toUpperCase();
    }
}
