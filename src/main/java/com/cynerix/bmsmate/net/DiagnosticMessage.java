/*
 * Pairs a battery SN with a diagnostic message; only the SN has a getter.
 */
package com.cynerix.bmsmate.net;

public class DiagnosticMessage {
    String sn;
    String message;

    public DiagnosticMessage(String sn, String message) {
        this.sn = sn;
        this.message = message;
    }

    public String getSn() {
        return sn;
    }
}
