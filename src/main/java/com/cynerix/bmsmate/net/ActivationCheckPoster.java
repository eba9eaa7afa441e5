/*
 * Sends an activation check to the server and passes the reply to a callback. The constructor
 * packs the arguments into an ActivationCheckMessage. run, or PostMessage directly, serializes
 * that message to JSON and POSTs it with a blocking OkHttp call, so it must run off the main
 * thread. Only a successful status with a body reaches NetCallback.handlerCheckResult, on the same
 * worker thread; network errors, error statuses and missing bodies are only logged.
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

public class ActivationCheckPoster implements Runnable {
    private final Activity mActivity;
    /**
     * Seconds, applied to both the connect and read timeouts.
     */
    private static final long TIMEOUT = 10;
    private final ActivationCheckMessage activationCheckMessage;
    private final NetCallback mCallback;

    public ActivationCheckPoster(Activity activity, String batSN, String phoneSN, String location, String activationCode, NetCallback callback) {
        this.mActivity = activity;
        this.mCallback=callback;
        this.activationCheckMessage = new ActivationCheckMessage(batSN, phoneSN, location,activationCode);
    }

    public void PostMessage() {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(TIMEOUT, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(TIMEOUT, TimeUnit.SECONDS);
        String params = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create()
                .toJson(activationCheckMessage);

        LogUtils.d("PostMessage params:" + params);
        // The template's %s is filled with Constants.IP at post time, so a change to that field
        // affects the next post.
        String url = String.format(Constants.ACTIVATION_CHECK_URL, Constants.IP);
        RequestBody requestBody = RequestBody.create(Constants.JSON, params);
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        Response response = null;
        try {
            // An IOException leaves response null, which falls through to the server-error log
            // below.
            response = okHttpClient.newCall(request).execute();
        } catch (IOException e) {
            LogUtils.e(e.getMessage());
        }
        if (response != null && response.isSuccessful()) {
            ResponseBody body = response.body();
            if (body != null) {
                try {
                    // The body is read once as a whole string, and the raw text is passed on
                    // unparsed.
                    String result = body.string();
                    LogUtils.d("result:" + result);
                    mCallback.handlerCheckResult(result);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                LogUtils.e("activation fail: body null");
            }
        } else {
            LogUtils.e("activation:  server error");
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
