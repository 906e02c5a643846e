/*
 * Hashes a string with MD5 and renders the 16-byte digest as 32 uppercase hex characters. toHex
 * works the same way on any byte array.
 */
package com.melvozo.editor.totd.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    public static String md5(String string) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so for non-ASCII text the digest depends
            // on that charset.
            byte[] bytes = digest.digest(string.getBytes());
            String result = toHex(bytes);
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable; callers then get an empty string rather than an
        // exception.
        return "";
    }
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    public static String toHex(byte[] bytes) {//将数组转换成十六进制字符串
        StringBuilder ret = new StringBuilder(bytes.length << 1);
        for (int i = 0; i < bytes.length; i++) {
            // Each byte becomes two characters, high nibble first. Masking with 0x0f drops sign
            // extension, so byte -1 (0xFF) gives F then F.
            ret.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0f]);
            ret.append(HEX_DIGITS[bytes[i] & 0x0f]);
        }
        return ret.toString();
    }

}
