package com.cynerix.bmsmate.utility;

import android.util.Log;

/**
 * While isDebug is false every level except e is dropped. Only e always logs.
 */
public class LogUtils {
    private static final boolean isDebug = false;
    private static final boolean useDefaultTag = false;

    private static final String TAG = "bmsmate";

    /**
     * Index 2 skips getTag and the LogUtils method, so the tag names the caller, such as
     * "MainActivity.onCreate(L:42)". Another wrapper layer in between would make it name the wrong
     * frame.
     */
    private static String getTag() {
        StackTraceElement[] ste = new Throwable().getStackTrace();
        String className = ste[2].getClassName();
        className = className.substring(className.lastIndexOf(".") + 1);
        // The stack is still walked when the fixed tag is used.
        if (useDefaultTag) return TAG;
        return String.format("%s.%s(L:%d)", className, ste[2].getMethodName(), ste[2].getLineNumber());
    }

    /**
     * Send a VERBOSE log message.
     *
     * @param msg The message you would like logged.
     */
    @SuppressWarnings("UnusedReturnValue")
    public static void v(String msg) {
        if (isDebug) {
            Log.v(getTag(), msg);
        }
    }

    /**
     * Send a DEBUG log message.
     *
     * @param msg The message you would like logged.
     */
    public static void d(String msg) {
        if (isDebug) {
            Log.d(getTag(), msg);
        }
    }

    /**
     * Send an INFO log message.
     *
     * @param msg The message you would like logged.
     */
    public static void i(String msg) {
        if (isDebug) {
            Log.i(getTag(), msg);
        }
    }

    /**
     * Send a WARNING log message.
     *
     * @param msg The message you would like logged.
     */
    public static void w(String msg) {
        if (isDebug) {
            Log.w(getTag(), msg);
        }
    }

    /**
     * Send an ERROR log message.
     *
     * @param msg The message you would like logged.
     */
    public static void e(String msg) {
        Log.e(getTag(), msg);
    }

    /**
     * Send a HEX String.
     *
     * @param buff The buff you would like logged.
     */
    public static void printHexArray(byte[] buff) {
        if (isDebug) {
            Log.d(getTag(), OpenCardHelper.encodeHexString(buff));
        }
    }

    /**
     * Send a HEX String.
     *
     * @param buff The buff you would like logged.
     */
    public static void printTagHexArray(String tag, byte[] buff) {
        // Uses the fixed tag, not the caller tag; the given tag goes in front of the message.
        if (isDebug) {
            Log.d(TAG, tag + ":" + OpenCardHelper.encodeHexString(buff));
        }
    }
}
