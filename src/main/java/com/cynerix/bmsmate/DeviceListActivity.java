/*
 * Gates use of the app on a terms dialog and keeps BluetoothLeService running while this screen
 * exists. onCreate sets up PreferenceHelper and FileHelper, then either shows the terms dialog or,
 * once agreement is stored, creates the app directory and checks for an app update at most once
 * per interval. onStart starts the service and listens for finished downloads, which it hands to
 * AppUpdater, and onStop and onDestroy undo these steps. requestPermission asks in one batch for
 * the location, install and Bluetooth permissions not yet granted.
 */
package com.cynerix.bmsmate;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.cynerix.bmsmate.net.AppUpdater;
import com.cynerix.bmsmate.net.Constants;
import com.cynerix.bmsmate.setting.WebViewActivity;
import com.cynerix.bmsmate.utility.FileHelper;
import com.cynerix.bmsmate.utility.LogUtils;
import com.cynerix.bmsmate.utility.PreferenceHelper;
import com.cynerix.bmsmate.utility.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DeviceListActivity extends AppCompatActivity {

    private static final int REQUEST_PERMISSION = 1;
    private static final int REQUEST_SCAN = 2;
    private AppUpdater appUpdater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Both helpers get the application context before the preference read below, which depends
        // on them.
        PreferenceHelper.init(getApplicationContext());
        FileHelper.init(getApplicationContext());
        LogUtils.d("onCreate");
        appUpdater = new AppUpdater(this);
        // Agreement is stored by agreeTerms; until then every launch shows the dialog and skips
        // prepareEnvironment.
        boolean agreed = (boolean) PreferenceHelper.getValue(PreferenceHelper.KEY_POLICY_AGREED, false);
        if (!agreed) {
            showTermsDialog();
        } else {
            prepareEnvironment();
        }
    }

    /**
     * Builds two tappable spans over the privacy text, each covering one 《…》 pair including the
     * closing mark; the first opens the terms page and the second the privacy page in
     * WebViewActivity. The string must contain both pairs, since a missing mark gives -1 from
     * indexOf and an invalid span range. The second search starts after the first closing mark so
     * that it finds the next pair.
     */
    private void showTermsDialog() {
        @SuppressLint("InflateParams") final View view = View.inflate(DeviceListActivity.this, R.layout.dialog_ask, null);
        TextView guide = view.findViewById(R.id.guide);
        String source = getString(R.string.privacy_guide);
        int start1 = source.indexOf("《");
        int end1 = source.indexOf("》");
        LogUtils.d("onCreate: start:" + start1 + "   " + end1);
        SpannableString ss = new SpannableString(source);
        MyClickSpan span = new MyClickSpan(DeviceListActivity.this, getResources().getColor(R.color.blue), false) {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);
                Intent intent = new Intent(DeviceListActivity.this, WebViewActivity.class);
                intent.putExtra(WebViewActivity.TYPE, WebViewActivity.TERMS);
                startActivity(intent);
            }
        };
        ss.setSpan(span, start1, end1 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int start2 = source.indexOf("《", end1 + 1);
        int end2 = source.indexOf("》", end1 + 1);
        LogUtils.d("onCreate: start:" + start2 + "   " + end2);

        MyClickSpan span2 = new MyClickSpan(DeviceListActivity.this, getResources().getColor(R.color.blue), false) {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);
                Intent intent = new Intent(DeviceListActivity.this, WebViewActivity.class);
                intent.putExtra(WebViewActivity.TYPE, WebViewActivity.PRIVACY);
                startActivity(intent);
            }
        };
        ss.setSpan(span2, start2, end2 + 1, 0);
        guide.setText(ss);
        // LinkMovementMethod is what lets taps reach the spans.
        guide.setMovementMethod(LinkMovementMethod.getInstance());

        // Not cancelable, so the user must pick a button: quit finishes the activity and agree
        // stores the choice.
        AlertDialog termsDialog = new AlertDialog.Builder(DeviceListActivity.this)
                .setView(view)
                .setCancelable(false)
                .setNegativeButton(R.string.quit, mTermsDialogListener)
                .setPositiveButton(R.string.agree, mTermsDialogListener)
                .create();
        termsDialog.show();
    }

    private void prepareEnvironment() {
        LogUtils.d("prepareEnvironment: ");
        FileHelper.makeDir();
        checkAppUpdate();
    }

    /**
     * Treats KEY_INSTALL_TIME as the time of the last check, and the default 1 marks a first run,
     * which stores the time without checking. Later launches check only when the interval has
     * passed and a network is up, storing the new time first. Example: with an interval of
     * 86,400,000 ms, a launch 25 hours after the stored time checks, but one after 23 hours does
     * not.
     */
    private void checkAppUpdate() {
        Calendar cal = Calendar.getInstance();
        long savedDay = (long) PreferenceHelper.getValue(PreferenceHelper.KEY_INSTALL_TIME, 1L);
        long now = cal.getTimeInMillis();
        long elapse = cal.getTimeInMillis() - savedDay;
        if (savedDay == 1) {
            PreferenceHelper.commitKeyValue(PreferenceHelper.KEY_INSTALL_TIME, now);
        } else {
            LogUtils.d("checkAppUpdate:savedDay:" + savedDay + "       now:" + now + "  elapse:" + elapse);
            if (elapse > Constants.APP_UPDATE_CHECK_INTERVAL && Utils.isNetworkAvailable(DeviceListActivity.this)) {
                PreferenceHelper.commitKeyValue(PreferenceHelper.KEY_INSTALL_TIME, now);
                appUpdater.update(false);
            }
        }
    }

    /**
     * Stores agreement and creates the directory; the update check waits for a later launch, when
     * onCreate takes the prepareEnvironment path.
     */
    private void agreeTerms() {
        PreferenceHelper.commitKeyValue(PreferenceHelper.KEY_POLICY_AGREED, true);
        FileHelper.makeDir();
    }

    private void disagreeTerms() {
        finish();
    }

    private final DialogInterface.OnClickListener mTermsDialogListener = (dialogInterface, i) -> {
        switch (i) {
            case AlertDialog.BUTTON_NEGATIVE:
                disagreeTerms();
                break;
            case AlertDialog.BUTTON_POSITIVE:
                agreeTerms();
                break;
        }
    };

    /**
     * Collects only permissions not yet granted, except that below Android 12 coarse location is
     * always added. On Android 12 and later the Bluetooth connect and scan permissions are checked
     * instead. An empty list sends no request.
     */
    public void requestPermission() {
        LogUtils.d("requestPermission: device list activity");
        List<String> permissions = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(DeviceListActivity.this, android.Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.INTERNET);
        }
        if (ActivityCompat.checkSelfPermission(DeviceListActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (ActivityCompat.checkSelfPermission(DeviceListActivity.this, android.Manifest.permission.REQUEST_INSTALL_PACKAGES)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.REQUEST_INSTALL_PACKAGES);
        }

        if (ActivityCompat.checkSelfPermission(DeviceListActivity.this, android.Manifest.permission.INSTALL_PACKAGES)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.INSTALL_PACKAGES);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(DeviceListActivity.this, android.Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(android.Manifest.permission.BLUETOOTH_CONNECT);
            }
            if (ActivityCompat.checkSelfPermission(DeviceListActivity.this, android.Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(android.Manifest.permission.BLUETOOTH_SCAN);
            }
        } else {
            permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        int size = permissions.size();
        if (size > 0) {
            ActivityCompat.requestPermissions(DeviceListActivity.this, permissions.toArray(new String[size]), REQUEST_PERMISSION);
        }
    }

    public void startSettingsActivity(View view) {
        Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
        startActivity(intent);
    }

    public void startScanQR(View view) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDestroy() {
        LogUtils.d("DeviceListActivity onDestroy");
        // Stops the service started in onStart, so the Bluetooth service ends with this screen.
        Intent intent = new Intent(getApplicationContext(), BluetoothLeService.class);
        stopService(intent);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.d("DeviceListActivity onStart");
        Intent intent = new Intent(getApplicationContext(), BluetoothLeService.class);
        // Started rather than bound, so the service keeps running while DeviceDataActivity binds
        // and unbinds.
        startService(intent);
        // Pairs with the unregisterReceiver call in onStop.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onRestart() {
        LogUtils.d("DeviceListActivity onRestart");
        super.onRestart();
    }

    @Override
    protected void onPostResume() {
        LogUtils.d("DeviceListActivity onPostResume");
        super.onPostResume();
    }

    @Override
    public void onStop() {
        LogUtils.d("DeviceListActivity onStop");
        unregisterReceiver(downloadReceiver);
        super.onStop();
    }

    @Override
    public void onPause() {
        LogUtils.d("DeviceListActivity onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        LogUtils.d("DeviceListActivity onResume");
        super.onResume();
    }

    /**
     * Fires for every completed DownloadManager download and hands each one to
     * AppUpdater.checkStatus without filtering by download id.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            appUpdater.checkStatus();
        }
    };

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
