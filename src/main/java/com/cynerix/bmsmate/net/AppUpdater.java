/*
 * Checks the server for a newer app package and, if the user agrees, downloads it and opens it for
 * installation. update starts a worker thread that POSTs an AppRequest as JSON and scans the reply
 * text. When a new version is reported, the reply is parsed into AppResponse and a non-cancelable
 * dialog is shown on that same thread; its OK button queues the package in the system
 * DownloadManager. checkStatus later looks up that download by id and, once it has succeeded,
 * opens the file through the FileProvider. The fromSetting flag decides which toasts the user sees
 * and whether declining closes the activity.
 */
package com.cynerix.bmsmate.net;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cynerix.bmsmate.R;
import com.cynerix.bmsmate.utility.FileHelper;
import com.cynerix.bmsmate.utility.LogUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class AppUpdater {

    private final Activity mContext;
    /**
     * Set by update and read later on the worker thread and in the dialog callbacks; a second
     * update call before the first finishes overwrites it.
     */
    private boolean fromSetting;

    /**
     * Download address from the last new-version reply, read when OK is pressed.
     */
    private String mURL;

    public AppUpdater(Activity context) {
        this.mContext = context;
    }

    public void update(boolean fromSetting) {
        this.fromSetting = fromSetting;
        // Each call runs on a fresh thread, so handleCheckUpdate can call Looper.prepare there
        // without meeting an existing looper.
        new Thread(this::checkUpdate).start();
    }

    private void checkUpdate() {
        OkHttpClient okHttpClient = new OkHttpClient();
        // Constants.TIMEOUT is in seconds here: up to 10 s to connect and 10 s per read.
        okHttpClient.setConnectTimeout(Constants.TIMEOUT, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(Constants.TIMEOUT, TimeUnit.SECONDS);

        AppRequest request = new AppRequest(mContext);
        String params = new GsonBuilder()
                .create()
                .toJson(request);

        String url = String.format(Constants.APP_UPDATE_URL, Constants.IP);
        RequestBody requestBody = RequestBody.create(Constants.JSON, params);
        com.squareup.okhttp.Request r = new com.squareup.okhttp.Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        Response response = null;
        try {
            // Blocking call; an IOException leaves response null, which leads to the server-error
            // toast when fromSetting is true.
            response = okHttpClient.newCall(r).execute();
        } catch (IOException e) {
            LogUtils.e(e.getMessage());
        }
        if (response != null && response.isSuccessful()) {
            ResponseBody body = response.body();
            if (body != null) {
                try {
                    String result = body.string();
                    LogUtils.d("checkUpdate result:" + result);
                    // Plain substring tests on the body, with HAS_NEW_VERSION checked first: a
                    // body carrying both markers takes the update path, and a body carrying
                    // neither does nothing.
                    if (result.contains(Constants.HAS_NEW_VERSION)) {
                        handleCheckUpdate(result);
                    } else if (result.contains(Constants.NO_NEW_VERSION)) {
                        if (fromSetting) {
                            showToast(R.string.no_new_version);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // A successful status with no body is only logged, even when fromSetting is true.
                LogUtils.e("checkUpdate fail: body null");
            }
        } else {
            if (fromSetting) {
                showToast(R.string.server_error);
            }
            LogUtils.e("checkUpdate:  server error");
        }
    }

    private void handleCheckUpdate(String responseStr) {
        LogUtils.d("handleCheckUpdate");
        AppResponse response = new Gson().fromJson(responseStr, AppResponse.class);
        // Kept in a field because the OK handler runs later, after this method has built the
        // dialog.
        mURL = response.url;
        // runs on a worker thread, so a looper is needed to show the dialog; it ends with the dialog
        Looper.prepare();
        // The dialog is not cancelable, so only a button closes it. Either button dismisses it,
        // which fires the dismiss listener; that listener quits this thread's looper so
        // Looper.loop below returns.
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.hint)
                .setMessage(R.string.new_version_detected)
                .setCancelable(false)
                .setOnDismissListener(dialogInterface -> Looper.myLooper().quit())
                .setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> {
                    // On the automatic path, declining finishes the activity; from settings it
                    // only closes the dialog.
                    if (!fromSetting) {
                        mContext.finish();
                    }
                })
                .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                    showToast(R.string.start_download);
                    // The destination is the same FileHelper path that checkStatus later opens, so
                    // the two must stay in step.
                    downloadByManager(mURL, FileHelper.apkPath() + FileHelper.APK_NAME);
                })
                .show();
        Looper.loop();
    }

    private void download(String url, String dest) {
        LogUtils.d("downloadApk: url->" + url + " ---dest:" + dest);
        File apkFile = new File(dest);
        if (apkFile.exists()) {
            apkFile.delete();
        }

        com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                .url(url)
                .build();

        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(Constants.TIMEOUT, TimeUnit.SECONDS);
        client.setReadTimeout(Constants.TIMEOUT, TimeUnit.SECONDS);
        Response response = null;
        try {
            response = client.newCall(request).execute();
        } catch (Exception e) {
            LogUtils.e("execute download fail: " + e.getMessage());
        }
        LogUtils.e("download start");
        if (response != null && response.isSuccessful()) {
            LogUtils.d("download response not null");
            ResponseBody body = response.body();
            if (body != null) {
                LogUtils.d("download body not null");
                try {
                    try (FileOutputStream fos = new FileOutputStream(dest)) {
                        fos.write(body.bytes());
                    }
                    LogUtils.d("download finish");
                    showToast(R.string.download_finish);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    File file = new File(FileHelper.apkPath() + FileHelper.APK_NAME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri uri = FileProvider.getUriForFile(mContext, Constants.PROVIDER_FILE, file);
                    intent.setDataAndType(uri, Constants.PACKAGE_MIMETYPE);
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e("download error:" + e.getMessage());
                    showToast(R.string.download_error);
                }
            }
        }
    }

    /**
     * Id returned by enqueue; checkStatus queries only this download, so it reflects the most
     * recent downloadByManager call.
     */
    long downloadId;
    /**
     * Fetched lazily in downloadByManager; checkStatus uses it directly and so needs
     * downloadByManager to have run first.
     */
    DownloadManager downloadManager;

    private void downloadByManager(String url, String dest) {
        LogUtils.d("downloadByManager");
        File apkFile = new File(dest);
        // Any earlier copy at the destination is removed so the path holds only the new package.
        if (apkFile.exists()) {
            apkFile.delete();
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // No download while roaming; the notification stays after completion, and the item appears
        // in the system downloads list.
        request.setAllowedOverRoaming(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        request.setTitle(mContext.getString(R.string.app_name));
        request.setDescription(mContext.getString(R.string.start_download));
        request.setMimeType(Constants.PACKAGE_MIMETYPE);
        request.setDestinationUri(Uri.fromFile(apkFile));
        LogUtils.d(apkFile.toString());
        if (downloadManager == null) {
            downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        if (downloadManager != null) {
            // If the system service is unavailable, nothing is queued and downloadId keeps its
            // previous value.
            downloadId = downloadManager.enqueue(request);
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast delivered to this receiver triggers a status check of the stored
            // download id.
            checkStatus();
        }
    };

    public void checkStatus() {
        LogUtils.e("check download Status:");
        DownloadManager.Query query = new DownloadManager.Query();
        query. setFilterById(downloadId);
        // The query yields at most the one row for downloadId; an empty cursor skips straight to
        // close.
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst( )) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            LogUtils.e("check download Status:" + status);
            // Paused, pending, running and failed are all left alone; only success leads to any
            // action.
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    break;

                case DownloadManager.STATUS_SUCCESSFUL:
                    showToast(R.string.download_finish);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    File file = new File(FileHelper.apkPath() + FileHelper.APK_NAME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The installer gets a content Uri from the FileProvider authority
                    // PROVIDER_FILE rather than a raw file path, so read permission can be granted
                    // through the intent.
                    Uri uri = FileProvider.getUriForFile(mContext, Constants.PROVIDER_FILE, file);
                    intent.setDataAndType(uri, Constants.PACKAGE_MIMETYPE);
                    mContext.startActivity(intent);
                    break;

                case DownloadManager.STATUS_FAILED:
                    break;
            }
        }
        c.close();
    }

    private void showToast(int strId) {
        // Posted to the UI thread because callers include the worker thread started by update.
        mContext.runOnUiThread(() -> Toast.makeText(mContext, strId, Toast.LENGTH_SHORT).show());
    }
}
