/*
 * Listens for package broadcasts and strips the package name out of the intent data. On an install
 * it sends a CONTENT_CHANGE broadcast whose MESSAGE extra reads like "com.example installed".
 * Replacements are only logged.
 */
package com.cynerix.bmsmate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cynerix.bmsmate.utility.LogUtils;

public class PackageReceiver extends BroadcastReceiver {

    private void notifyUI(Context context, String pkgName) {
        Intent intent = new Intent();
        intent.setAction("CONTENT_CHANGE");
        intent.putExtra("MESSAGE", pkgName);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.d("on receive" + intent.toString());
        String action = intent.getAction();
        String data = intent.getDataString();
//是不是因为要替换程序而引起事件
        boolean extra_replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

        LogUtils .d( "action:" + action + "---data:" + data + "---extra_replacing:" + extra_replacing);
        // Data arrives as a package URI, so "package:com.example" becomes "com.example".
        String pkName = data.replace("package:", "");
        switch(intent.getAction()) {
            case Intent.ACTION_PACKAGE_ADDED:
                // This runs whether or not EXTRA_REPLACING is set, so an update that also delivers
                // ADDED is reported as "installed" too.
                notifyUI(context, pkName+" installed");
                if (!extra_replacing) {
                        LogUtils.d( "!extra_replacing");
                }
                break;
            case Intent.ACTION_PACKAGE_REPLACED:
                    LogUtils.d("ACTION_PACKAGE_REPLACED, data---"+data);
                    // Compares against this app's own package name to tell its own update apart
                    // from other apps'. Both branches only log.
                    if (pkName.equals(context.getPackageName())) {//If it's app package has been replaced
                        LogUtils.d("packageName:"+ pkName);
                    }else{
                        LogUtils.d("onReceive: replace");
                    }

                break;
            default:
                break;
        }
    }
}
