/*
 * Holds a serial number, version and patch string for a version report and stamps it with the time
 * it was built; HexVersionReporter turns it into JSON.
 */
package com.cynerix.bmsmate.net;

import java.sql.Timestamp;

public class HexReportMessage{
    public String sn;
    public String version;
    public String patch;
    private Timestamp reportTime;

    public HexReportMessage(String sn, String version, String patch) {
        this.sn = sn;
        this.version = version;
        this.patch = patch;
        // Set once here and with no setter, so the stamp marks when the object was created, not
        // when it was sent.
        reportTime = new Timestamp(System.currentTimeMillis());
    }


    public String getPatch() {
        return patch;
    }

    public String getSn() {
        return sn;
    }

    public String getVersion() {
        return version;
    }

    public void setPatch(String patch) {
        this.patch = patch;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // The log text is labelled HexRequest and leaves out reportTime.
        return "HexRequest{" +
                "sn='" + sn + '\'' +
                ", version='" + version + '\'' +
                ", patch='" + patch + '\'' +
                '}';
    }
}
