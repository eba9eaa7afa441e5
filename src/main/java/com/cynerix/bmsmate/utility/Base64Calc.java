/*
 * Converts text to and from standard Base64, turning strings into UTF-8 bytes before encoding and
 * reading decoded bytes back as UTF-8. Each result also goes to the debug log before it is
 * returned.
 */
package com.cynerix.bmsmate.utility;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Calc {
    public static final Base64.Decoder decoder = Base64.getDecoder();
    public static final Base64.Encoder encoder = Base64.getEncoder();

    public static String encode(String str) {
        byte[] textByte = str.getBytes(StandardCharsets.UTF_8);
        //编码
        String encodedText = encoder.encodeToString(textByte);
        LogUtils.d(encodedText);
        return encodedText;
    }

    public static String decode(String str) {
        // Base64.Decoder throws IllegalArgumentException for input that is not valid Base64, and
        // nothing here catches it.
        String decodeStr = new String(decoder.decode(str), StandardCharsets.UTF_8);
        LogUtils.d(decodeStr);
        return decodeStr;
    }
}
