/*
 * Reply of the update check, filled by Gson through its field names; AppUpdater reads only url, as
 * the package download address.
 */
package com.cynerix.bmsmate.net;

public class AppResponse {
    public String result;
    public String url;
}
