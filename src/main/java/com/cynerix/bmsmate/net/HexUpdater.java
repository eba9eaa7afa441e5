/*
 * Asks a server whether a newer firmware image exists for a given version and, if so, downloads it
 * to patch.bin in the hex directory and checks its MD5. checkUpdate posts the request as JSON and
 * hands a new-version reply to handleCheckUpdate, which checks the names and calls download. All
 * three run synchronously on the caller's thread, so once checkUpdate returns, isFileDownloadOk
 * tells whether a verified file is in place. curVersion carries the requested version from
 * checkUpdate into handleCheckUpdate, and user feedback goes through toasts posted to the UI
 * thread.
 */
package com.cynerix.bmsmate.net;

import android.app.Activity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cynerix.bmsmate.R;
import com.cynerix.bmsmate.utility.FileHelper;
import com.cynerix.bmsmate.utility.LogUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class HexUpdater {

    private final Activity mContext;
    /**
     * True only after download has written the file and its MD5 matched; checkUpdate clears it at
     * the start of every check, so an earlier success never survives a new attempt.
     */
    private boolean fileDownloadOk = false;

    public boolean isFileDownloadOk() {
        return fileDownloadOk;
    }

    /**
     * checkUpdate always replaces this before handleCheckUpdate reads it.
     */
    private String curVersion = "diff";

    public HexUpdater(Activity context) {
        this.mContext = context;
    }

    public void checkUpdate(HexRequest request) {
        fileDownloadOk = false;

        // execute() below blocks until the server answers or the timeout passes, so this must run
        // off the UI thread, and every toast therefore goes through runOnUiThread.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(Constants.TIMEOUT, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(Constants.TIMEOUT, TimeUnit.SECONDS);
        curVersion = request.version;
        Gson gson = new Gson();
        String jsonObject = gson.toJson(request);
        String url = String.format(Constants.HEX_UPDATE_URL, Constants.IP);
        RequestBody body = RequestBody.create(Constants.JSON, jsonObject);
        Request newRequest = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        Response response = null;
        try {
            response = okHttpClient.newCall(newRequest).execute();
        } catch (IOException e) {
            LogUtils.e(e.getMessage());
        }

        if (response != null && response.isSuccessful()) {
            ResponseBody responseBody = response.body();
            String result = "";
            if (responseBody != null) {
                try {
                    result = responseBody.string();
                    LogUtils.d("checkUpdate result:" + result);
                    // The reply is matched by substring, not parsed: the new-version marker is
                    // tested first, so it wins if both appear, and a reply with neither shows no
                    // toast.
                    if (result.contains(Constants.HAS_NEW_VERSION)) {
                        showToast(R.string.start_download);
                        handleCheckUpdate(result);
                    } else if (result.contains(Constants.NO_NEW_VERSION)) {
                        LogUtils.d("no new version:" + result);
                        showToast(R.string.no_new_version);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                LogUtils.e("checkUpdate fail: body null");
            }
        } else {
            showToast(R.string.server_error);
            LogUtils.e("checkUpdate:  server error");
        }
    }

    /**
     * Downloads only when hexName contains the requested version and the URL contains hexName,
     * e.g. version "1.2", hexName "bms_1.2.bin", url ending "/bms_1.2.bin"; any other pairing
     * shows the config error.
     */
    private void handleCheckUpdate(String result) {
        Gson gson = new Gson();
        HexResponse response = gson.fromJson(result, HexResponse.class);

        LogUtils.d("handleCheckUpdate download:" +
                "curVersion:" + curVersion +
                " -- hexName:" + response.hexName +
                " -- url:" + response.url);

        if (response.hexName.contains(curVersion)
                && response.url.contains(response.hexName)) {

            String dest = FileHelper.hexPath() + "patch.bin";
            // 下载bin文件
            download(response.url, dest, response.MD5);
        } else
            showToast(R.string.config_error);
    }


    public void download(String url, String destFile, String md5) {
        LogUtils.d("downloadHex: url->" + url + " ---dest:" + destFile);

        File dest = new File(destFile);
        // Deleting first means a failed request leaves no earlier patch.bin behind to be taken for
        // this download.
        if (dest.exists()) {
            boolean delete = dest.delete();
            LogUtils.d("delete file result:" + delete);
        }
        Request request = new Request.Builder().url(url).build();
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
                byte[] bytes;
                try {
                    try (FileOutputStream fos = new FileOutputStream(destFile)) {
                        bytes = body.bytes();
                        fos.write(bytes);
                    }

                    LogUtils.d("download finish");
                    showToast(R.string.download_finish);
                    String fileMD5 = MD5Calc.getMD5Checksum(destFile);
                    // getMD5Checksum yields lowercase hex, or "" if the file can't be read, and
                    // equals is case-sensitive, so md5 must be the 32-character lowercase form to
                    // match.
                    if (!md5.equals(fileMD5)) {
                        LogUtils.d("md5 mismatch calc md5:" + fileMD5);
                        showToast(R.string.md5_error);
                    } else {
                        LogUtils.d("check bin md5 ok");
                        fileDownloadOk = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e("download error:" + e.getMessage());
                    // String.valueOf turns a null message into "null" so contains cannot throw; an
                    // ENOENT (missing file or directory) error shows its full text, anything else
                    // a generic message.
                    if (String.valueOf(e.getMessage()).contains("ENOENT")) {
                        showToastString("download error:" + e.getMessage());
                    } else {
                        showToast(R.string.download_error);
                    }
                }
            }
        }
    }


    private void showToast(int resId) {
        mContext.runOnUiThread(() -> Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show());
    }

    private void showToastString(String content) {
        mContext.runOnUiThread(() -> Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show());
    }

}
