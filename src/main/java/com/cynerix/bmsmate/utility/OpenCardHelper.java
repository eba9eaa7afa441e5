/*
 * Turns bytes into hex text; an empty array gives an empty string.
 */
package com.cynerix.bmsmate.utility;

public class OpenCardHelper {
    /**
     * Bytes as upper-case hex text, two digits each: {0x0A, 0xEB} gives "0AEB".
     */
    public static String encodeHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // %02X prints a negative byte as its unsigned value, so 0xEB becomes EB and is not
            // sign-extended.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
