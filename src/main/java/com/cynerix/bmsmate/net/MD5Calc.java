/*
 * Computes a file's MD5 and renders it as lowercase hex: createChecksum streams the file through
 * the digest and getMD5Checksum formats the bytes.
 */
package com.cynerix.bmsmate.net;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Calc {


    // 盐值
    private static final String SALT = "SALT_PLACEHOLDER";
    // 使用 MD5 算法对原文进行加密，并加密3次
    private static final int HASH_TIMES = 3;
    // 0\1\2\3\4\5\6\7\8\9\a\b\c\d\e\f
    private static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Any failure, such as a missing file, leaves the digest empty, so the result is "" rather
     * than an exception.
     */
    public static String getMD5Checksum(String filename) {
        byte[] b = new byte[0];
        try {
            b = createChecksum(filename);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String result = "";

        for (byte value : b) {
            // Adding 0x100 forces three hex digits so substring(1) keeps a leading zero: byte 0x0A
            // gives 266, "10a", then "0a".
            result += Integer.toString((value & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }

    public static byte[] createChecksum(String filename) throws Exception {
        InputStream fis = new FileInputStream(filename);

        byte[] buffer = new byte[1024];
        MessageDigest complete = MessageDigest.getInstance("MD5");
        int numRead;

        do {
            numRead = fis.read(buffer);
            // read may return 0, which adds nothing; only -1 ends the loop.
            if (numRead > 0) {
                complete.update(buffer, 0, numRead);
            }
        } while (numRead != -1);

        fis.close();
        return complete.digest();
    }


    private static String encodeToString(byte[] data) {
        return new String(encode(data));
    }

    private static char[] encode(byte[] data) {
        int len = data.length;
        // Two hex characters per byte, high nibble first: 0xAB becomes 'a', 'b'.
        char[] out = new char[len << 1];
        for (int i = 0, j = 0; i < len; i++) {
            out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS[0x0F & data[i]];
        }
        return out;
    }
}
