/*
 * Posts a diagnostic message with a device serial number to the server as JSON. The constructor
 * wraps both values, PostMessage performs the blocking request and only logs the outcome, and run
 * lets it execute on a background thread.
 */
package com.cynerix.bmsmate.net;

import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cynerix.bmsmate.DeviceDataActivity;
import com.cynerix.bmsmate.R;
import com.cynerix.bmsmate.utility.LogUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class MessagePoster implements Runnable {

    private final DeviceDataActivity mActivity;
    private final DiagnosticMessage diagnosticMessage;

    public MessagePoster(DeviceDataActivity activity, String sn, String message) {
        mActivity = activity;
        diagnosticMessage = new DiagnosticMessage(sn, message);
    }


    public void PostMessage() {
        // TextUtils.isEmpty covers both null and "", so either means nothing is sent.
        if (TextUtils.isEmpty(diagnosticMessage.getSn())) return;

        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(Constants.TIMEOUT, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(Constants.TIMEOUT, TimeUnit.SECONDS);

        // 使用工厂设置gson的默认时间日期的text
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        String jsonObject = gson.toJson(diagnosticMessage);
        LogUtils.d("PostMessage params:" + jsonObject);
        String url = String.format(Constants.MESSAGE_POST_URL, Constants.IP);
        RequestBody body = RequestBody.create(Constants.JSON, jsonObject);
        Request newRequest = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        LogUtils.d(newRequest.toString());
        // execute() blocks until the server replies or the timeout passes, so this must not be
        // called on the UI thread.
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
                    // The reply is matched by substring; acknowledged or not, nothing beyond a log
                    // line happens and no retry is made.
                    if (result.contains(Constants.MESSAGE_RECEIVED)){
                        LogUtils.d("post message: MESSAGE_RECEIVED");
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else
                LogUtils.e("checkUpdate fail: body null");
        } else {
            LogUtils.e("checkUpdate:  server error");
        }
    }

    private void showErrorToast() {
        mActivity.runOnUiThread(() -> Toast.makeText(mActivity, R.string.server_error, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void run() {
        PostMessage();
    }
}
