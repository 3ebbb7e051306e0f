package com.alvafen.util;

/**
 * Hex conversions for the messages sent to and received from the devices.
 */
public final class DataUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private DataUtils() {
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            chars[i * 2] = HEX[v >>> 4];
            chars[i * 2 + 1] = HEX[v & 0x0F];
        }
        return new String(chars);
    }

    public static int getDecimalFromHex(String hex) {
        return Integer.parseInt(hex.trim(), 16);
    }

    /** Two hex digits per byte; an odd trailing digit is ignored. */
    public static byte[] hexToBytes(char[] hex) {
        byte[] bytes = new byte[hex.length / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex[i * 2], 16);
            int low = Character.digit(hex[i * 2 + 1], 16);
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
