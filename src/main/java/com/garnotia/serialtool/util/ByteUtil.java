/*
 * Static helpers that turn bytes into text: uppercase hex with two digits per byte, or a string
 * cut at the first zero byte.
 */
package com.garnotia.serialtool.util;

public class ByteUtil {

    /**
     * byte数组转大写16进制字符串，每字节两位，无分隔符
     */
    public static String bytes2HexStr(byte[] src) {
        return bytes2HexStr(src, 0, src.length);
    }

    public static String bytes2HexStr(byte[] src, int offset, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = offset; i < offset + len; i++) {
            // The mask turns (byte) 0xAB into 171, which formats as AB.
            sb.append(String.format("%02X", src[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * byte数组转字符串，到第一个0字节为止
     */
    public static String bytetoString(byte[] src) {
        int len = 0;
        while (len < src.length && src[len] != 0) {
            len++;
        }
        // Uses the platform default charset; an array with no zero byte is decoded whole.
        return new String(src, 0, len);
    }
}
