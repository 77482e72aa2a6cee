/*
 * Small string checks and byte conversions used across the SDK.
 */
package com.dh.framework.utils;

import java.nio.charset.StandardCharsets;

public class DHTextUtils {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isPattern(String str, String regex) {
        // matches needs the whole string to fit, so "12a" fails "[0-9]+", and null gives false.
        return str != null && str.matches(regex);
    }

    /** True for digits only, such as "123456". */
    public static boolean isNum(String str) {
        return !isEmpty(str) && str.matches("[0-9]+");
    }

    /** True when every character is the same one, such as "aaaaaa". */
    public static boolean equalStr(String str) {
        // An empty string returns true because the loop never runs; null throws.
        for (int i = 1; i < str.length(); i++) {
            if (str.charAt(i) != str.charAt(0)) {
                return false;
            }
        }
        return true;
    }

    public static byte[] stringToByte(String str) {
        return str.getBytes(StandardCharsets.UTF_8);
    }

    public static String byteToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff makes a negative byte print as two digits, so -1 becomes "ff"
            // rather than sign-extended text.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
