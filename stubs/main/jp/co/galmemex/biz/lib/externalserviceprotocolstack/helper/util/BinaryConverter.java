// Stand-in for the maker's service-protocol library: conversion between hex text and bytes.
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util;

public final class BinaryConverter {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private BinaryConverter() {
    }

    /** "0A1b" -> {0x0A, 0x1B}. Throws NumberFormatException on an odd length or a character that is not hex. */
    public static byte[] toBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new NumberFormatException("Odd number of hex digits: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (digit(hex, 2 * i) << 4 | digit(hex, 2 * i + 1));
        }
        return bytes;
    }

    /** Upper-case hex, two digits per byte. */
    public static String toHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0x0F];
            chars[2 * i + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    private static int digit(String hex, int index) {
        char c = hex.charAt(index);
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        throw new NumberFormatException("Not a hex digit at " + index + ": " + hex);
    }
}
