/*
 * Carries an activation record: the same four strings as a check, plus the time the object was
 * built. With the yyyy-MM-dd HH:mm:ss date format that ActivationRecordPoster sets, Gson writes
 * activationTime in that form and drops milliseconds.
 */
package com.cynerix.bmsmate.net;

import java.sql.Timestamp;

public class ActivationRecordMessage {
    String batSN;
    String phoneSN;
    String location;
    String activationCode;
    private Timestamp activationTime;

    public ActivationRecordMessage(String batSN, String phoneSN, String location, String activationCode) {
        this.batSN = batSN;
        this.phoneSN = phoneSN;
        this.location = location;
        this.activationCode=activationCode;
        // Stamped at construction, which ActivationRecordPoster does in its own constructor, so
        // the time is when the poster was created rather than when it posts.
        this.activationTime = new Timestamp(System.currentTimeMillis());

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

    public Timestamp getActivationTime() {
        return activationTime;
    }

    public void setActivationTime(Timestamp activationTime) {
        this.activationTime = activationTime;
    }
}
