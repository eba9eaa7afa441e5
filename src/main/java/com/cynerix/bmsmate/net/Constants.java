/*
 * Shared server address, endpoint templates, timeouts and intervals for the networking code. Each
 * URL is a String.format template whose first %s takes IP; PWD_URL takes a second %s for a serial
 * number.
 */
package com.cynerix.bmsmate.net;

import com.squareup.okhttp.MediaType;

public class Constants {
    public static final String SERVER_IP = "203.0.113.10";
    public static final String LOCAL_IP = "203.0.113.10";
    /**
     * Not final: the posters read it each time they format a URL, so reassigning it, for example
     * to LOCAL_IP, redirects all later requests.
     */
    public static String IP = SERVER_IP;

    public static final String SERVER_ERROR = "SERVER_ERROR";

    public static final String NO_NEW_VERSION = "NO_NEW_VERSION";
    public static final String HAS_NEW_VERSION = "HAS_NEW_VERSION";
    /**
     * Milliseconds: 3,600,000 per hour × 120 = 432,000,000, which is within int range.
     */
    public static final int APP_UPDATE_CHECK_INTERVAL = 3600000 * 120;// 5 days
    public static final String APP_UPDATE_URL = "http://%s:8550/checkAppUpdate";
    public static final String PROVIDER_FILE="com.cynerix.bmsmate.fileprovider";
    public static final String PACKAGE_MIMETYPE="application/vnd.android.package-archive";

    public static final String HEX_UPDATE_URL = "http://%s:8550/checkHexUpdate";

    public static final String PWD_URL = "http://%s:8550/lockPwd?sn=%s";

    public static final String MESSAGE_POST_URL = "http://%s:8550/diagnostic/postMessage";

    public static final String LOCATION_POST_URL = "http://%s:8550/diagnostic/postLocation";

    public static final String ACTIVATION_CHECK_URL ="http://%s:8550/activation_record/checkLocation";

    public static final String ACTIVATION_RECORD_URL ="http://%s:8550/activation_record/postRecord";

    /**
     * Seconds, since it is passed to OkHttp together with TimeUnit.SECONDS.
     */
    public static final int TIMEOUT = 10;
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Milliseconds: 3,600,000 × 2 = 7,200,000; the check interval below is 60,000 × 20 =
     * 1,200,000.
     */
    public static final int LOCATION_SEND_INTERVAL=3600000*2;//2h
    public static final int LOCATION_CHECK_INTERVAL=60000*20;//20 min

    public static final int LOCATION_DISTANCE_GAP=5000;

    /**
     * Joins two values with a comma; LOCATION_FORMAT_DELIMITER splits them again, so the two must
     * agree.
     */
    public static final String LOCATION_FORMAT= "%s,%s";

    public static final String LOCATION_FORMAT_DELIMITER= ",";

    /**
     * Matched as a substring of the reply body, as are the version markers above.
     */
    public static final String MESSAGE_RECEIVED="MESSAGE_RECEIVED";


}
