package com.cynerix.bmsmate;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.cynerix.bmsmate";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "cynerix";
    public static final int VERSION_CODE = 173;
    public static final String VERSION_NAME = "1.7.3";
    // Fields from product flavor: cynerix
    public static final boolean PUBLIC_VERSION = true;
    public static final boolean APP_SELF_UPDATE_FUNCTION = true;
    public static final boolean APP_SEND_LOCATION_FUNCTION = true;
    public static final boolean APP_REGION_ACTIVATION_FUNCTION = true;
}
