/*
 * Plain holder of four public strings with no logic; with Gson, the field names are the JSON keys.
 */
package com.cynerix.bmsmate.net;

public class HexResponse {
    public String result;
    public String MD5;
    public String url;
    public String hexName;
}
