/*
 * Hashes strings with salted, repeated MD5 and renders the result as hex or as short codes. hash
 * feeds the salt and then the source into one digest and re-digests the 16-byte result HASH_TIMES
 * - 1 more times. encrypt renders the result as 32 lowercase hex characters, to6chars keeps the
 * first six of those, and to6digits joins the bytes' unsigned decimal values and keeps the first
 * six digits.
 */
package com.cynerix.bmsmate.utility;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
    private static final String ALGORITHM_NAME = "md5";
    private static final String SALT = "3aqbcrt2";
    private static final int HASH_TIMES = 3;

    public static String encrypt(String str) {
        final byte[] hashed = hash(str.getBytes(StandardCharsets.UTF_8), SALT.getBytes(StandardCharsets.UTF_8), HASH_TIMES);
        StringBuilder s = new StringBuilder();
        for (byte aByte : hashed) {
            // Adding 0x100 and dropping the first character zero-pads each byte to two hex digits:
            // 0x0A becomes 0x10A, "10a", then "0a".
            s.append(Integer.toString(((aByte & 0xff) + 0x100), 16).substring(1));
        }
        return s.toString();
    }

	    public static String encrypt(String addSalt,String str) {
        // The caller's extra salt goes in front of SALT, so different addSalt values give
        // unrelated hashes for the same input.
        final byte[] hashed = hash(str.getBytes(StandardCharsets.UTF_8), (addSalt+SALT).getBytes(StandardCharsets.UTF_8), HASH_TIMES);
        StringBuilder s = new StringBuilder();
        for (byte aByte : hashed) {
            s.append(Integer.toString(((aByte & 0xff) + 0x100), 16).substring(1));
        }
        return s.toString();
    }

    public static String to6digits(String s) {
        final byte[] hash = hash(s.getBytes(), SALT.getBytes(), HASH_TIMES);
        StringBuilder str = new StringBuilder();
        for (byte b : hash) {
            // Values 0 to 255 are appended unpadded, e.g. bytes 7 and 200 give "7200"; 16 bytes
            // give at least 16 digits, so taking six cannot run past the end.
            str.append(b & 0xFF);
        }
        str = new StringBuilder(str.substring(0, 6));
        return str.toString();
    }

    public static String to6chars(String s) {
        String result = encrypt(s);
        LogUtils.d("result:" + result);
        return result.substring(0, 6);
    }

    public static String to6chars(String addSalt,String s) {
        String result = encrypt(addSalt,s);
        LogUtils.d("result:" + result);
        return result.substring(0, 6);
    }

    private static byte[] hash(byte[] source, byte[] salt, int hashIterations) {
        byte[] d = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(ALGORITHM_NAME);
            if (salt != null) {
                digest.reset();
                // The salt enters before the source, so the first round hashes salt followed by
                // source; with HASH_TIMES 3 the result is md5(md5(md5(salt + source))).
                digest.update(salt);
            }
            d = digest.digest(source);
            for (int i = 0; i < hashIterations - 1; i++) {
                digest.reset();
                d = digest.digest(d);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return d;
    }
}
