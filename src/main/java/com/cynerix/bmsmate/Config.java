/*
 * Feature switches that all follow PUBLIC_VERSION, so that one constant turns self-update,
 * location sending and region activation on or off together.
 */
package com.cynerix.bmsmate;

public class Config {
    public static final boolean PUBLIC_VERSION = true;

    public static final boolean APP_SELF_UPDATE_FUNCTION = PUBLIC_VERSION;
    public static final boolean APP_SEND_LOCATION_FUNCTION = PUBLIC_VERSION;
    public static final boolean APP_REGION_ACTIVATION_FUNCTION = PUBLIC_VERSION;
}
