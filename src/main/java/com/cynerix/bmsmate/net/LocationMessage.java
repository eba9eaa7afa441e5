/*
 * Pairs a battery SN with a location string; only the SN has a getter.
 */
package com.cynerix.bmsmate.net;

public class LocationMessage {
    String sn;
    String location;

    public LocationMessage(String sn, String location) {
        this.sn = sn;
        this.location = location;
    }

    public String getSn() {
        return sn;
    }
}
