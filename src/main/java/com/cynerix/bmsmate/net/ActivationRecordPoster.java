/*
 * Posts an activation record to the server without returning anything. The constructor builds the
 * ActivationRecordMessage, which fixes its timestamp. run serializes the message with Gson, using
 * the yyyy-MM-dd HH:mm:ss pattern for activationTime, and POSTs it as JSON with a blocking OkHttp
 * call, so it belongs on a worker thread. The reply only feeds the log: nothing is returned or
 * retried, and every failure path just logs.
 */
package com.cynerix.bmsmate.net;

import android.app.Activity;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.cynerix.bmsmate.utility.LogUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ActivationRecordPoster implements Runnable {
    private final Activity mActivity;
    /**
     * Seconds, applied to both the connect and read timeouts.
     */
    private static final long TIMEOUT = 10;
    private final ActivationRecordMessage activationRecordMessage;

    public ActivationRecordPoster(Activity activity, String batSN, String phoneSN, String location, String activationCode) {
        this.mActivity = activity;

        this.activationRecordMessage = new ActivationRecordMessage(batSN, phoneSN, location,activationCode);
    }

    public void PostMessage() {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(TIMEOUT, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(TIMEOUT, TimeUnit.SECONDS);
        String params = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create()
                .toJson(activationRecordMessage);

        LogUtils.d("PostMessage params:" + params);
        // Constants.IP is read here, at post time, not when the poster is constructed.
        String url = String.format(Constants.ACTIVATION_RECORD_URL, Constants.IP);
        RequestBody requestBody = RequestBody.create(Constants.JSON, params);
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        Response response = null;
        try {
            // On IOException the response stays null, and the server-error branch below logs it.
            response = okHttpClient.newCall(request).execute();
        } catch (IOException e) {
            LogUtils.e(e.getMessage());
        }
        if (response != null && response.isSuccessful()) {
            ResponseBody body = response.body();
            if (body != null) {
                try {
                    String result = body.string();
                    LogUtils.d("result:" + result);
                    // A substring match on the raw body; a reply without the marker has no other
                    // effect.
                    if (result.contains(Constants.MESSAGE_RECEIVED)) {
                        LogUtils.d("post message: MESSAGE_RECEIVED");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                LogUtils.e("checkUpdate fail: body null");
            }
        } else {
            LogUtils.e("checkUpdate:  server error");
        }
    }

    private void showErrorToast() {
        mActivity.runOnUiThread(() -> Toast.makeText(mActivity, "R.string.server_error", Toast.LENGTH_SHORT).show());
    }

    @Override
    public void run() {
        PostMessage();
    }
}
