/*
 * Holds the four strings an activation check sends. Gson turns the field names directly into JSON
 * keys, so renaming a field changes the request body; the accessors are plain pass-throughs.
 */
package com.cynerix.bmsmate.net;

public class ActivationCheckMessage {
    String batSN;
    String phoneSN;
    String location;
    String activationCode;

    /**
     * Arguments are stored as given; with Gson's defaults a null field is simply left out of the
     * JSON.
     */
    public ActivationCheckMessage(String batSN, String phoneSN, String location,String activationCode) {
        this.batSN = batSN;
        this.phoneSN = phoneSN;
        this.location = location;
        this.activationCode=activationCode;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public String getBatSN() {
        return batSN;
    }

    public void setBatSN(String batSN) {
        this.batSN = batSN;
    }

    public String getPhoneSN() {
        return phoneSN;
    }

    public void setPhoneSN(String phoneSN) {
        this.phoneSN = phoneSN;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
