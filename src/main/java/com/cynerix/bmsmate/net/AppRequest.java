/*
 * Reads the app's own package info at construction into public fields that are sent with an update
 * check.
 */
package com.cynerix.bmsmate.net;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cynerix.bmsmate.utility.LogUtils;

/**
 * The installed app's version, posted to checkAppUpdate so the server can tell whether a newer
 * one exists.
 */
public class AppRequest {
    public long versionCode;
    public String versionName;

    public AppRequest(Activity activity) {
        try {
            // If the package lookup fails the error is only logged, which leaves versionCode at 0
            // and versionName null.
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionCode = info.getLongVersionCode();
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(e.toString());
        }
    }
}
