/*
 * Callback contract receiving a network check's result as a string.
 */
package com.cynerix.bmsmate.net;

public interface NetCallback {
    void handlerCheckResult(String result);
}
