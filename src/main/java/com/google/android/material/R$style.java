/*
 * Turns a byte array into lowercase hexadecimal text, two characters per byte.
 */
package com.google.android.material;

public final class R$style {
    public static String zza(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length + bytes.length);
        for (byte b : bytes) {
            // Masking with 255 stops sign extension, so byte 0xAF yields a, then f.
            builder.append("0123456789abcdef".charAt((b & 255) >> 4));
            builder.append("0123456789abcdef".charAt(b & 0xf));
        }
        return builder.toString();
    }
}
