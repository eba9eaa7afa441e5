/*
 * Holds the SN and version strings that UpdateFragment.checkPatch passes to
 * HexUpdater.checkUpdate.
 */
package com.cynerix.bmsmate.net;

/**
 * The battery's SN and software version, posted to checkHexUpdate.
 */
public class HexRequest {
    public String sn;
    public String version;

    public HexRequest(String sn, String version) {
        this.sn = sn;
        this.version = version;
    }
}
