// Stands in for the com.bob.libs helper library, written from the app's callers.
package com.bob.libs.utils;

public class StringByteTrans {
    /**
     * Upper-case hex bytes separated by spaces, e.g. {0x60, 0x01} gives "60 01"; null gives "".
     */
    public static String byte2HexStr(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
