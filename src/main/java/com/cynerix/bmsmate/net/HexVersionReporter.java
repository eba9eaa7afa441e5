/*
 * Sends a device's serial, version and patch to a report server as a JSON POST, and the report
 * type picks the endpoint. run calls postMessage, which blocks on the network, so it is meant for
 * a worker thread. Every failure is only logged. When the reply contains MESSAGE_RECEIVED, the
 * current time in milliseconds is saved under version_report_time.
 */
package com.cynerix.bmsmate.net;

import android.app.Activity;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.cynerix.bmsmate.R;
import com.cynerix.bmsmate.utility.LogUtils;
import com.cynerix.bmsmate.utility.PreferenceHelper;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class HexVersionReporter implements Runnable {
    public static final int NORMAL_REPORT       = 0;
    public static final int UPDATE_REPORT       = 1;


    private final Activity mActivity;
    private HexReportMessage hexReportMessage;
    private final int type;

    /**
     * Type should be NORMAL_REPORT or UPDATE_REPORT; the message and its timestamp are built now,
     * not when run executes.
     */
    public HexVersionReporter(Activity activity, String sn, String version, String patch, int Type) {
        mActivity = activity;
        type = Type;
        hexReportMessage = new HexReportMessage(sn, version, patch);
    }

    private void showMessageToast() {
        Toast.makeText(mActivity, R.string.message_sent, Toast.LENGTH_SHORT).show();
    }


    private void showToast() {
        // Toasts must be shown on the UI thread, so the call is posted there.
        mActivity.runOnUiThread(this::showMessageToast);
    }


    public void postMessage() {
        String url = null;

        OkHttpClient client = new OkHttpClient();
        TimeUnit unit = TimeUnit.SECONDS;
        client.setConnectTimeout(15L, unit);
        client.setReadTimeout(15L, unit);

        GsonBuilder builder = new GsonBuilder();
        // Gson writes date fields such as reportTime with this pattern.
        builder.setDateFormat("yyyy-MM-dd HH:mm:ss");
        String jsonMessage = builder.create().toJson(hexReportMessage);

        if (type == UPDATE_REPORT)
            url = "http://203.0.113.10:8550/reportHexUpdateStatus";
        else if (type == NORMAL_REPORT)
            url = "http://203.0.113.10:8550/reportHexVersion";

        RequestBody body = null;

        body = RequestBody.create(Constants.JSON, jsonMessage);
        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder.url(url);
        requestBuilder.method("POST", body);

        Request request = requestBuilder.build();
        Response response = null;
        try {
            // execute blocks until the reply arrives or a 15 s timeout passes; an IOException
            // leaves response null, which is handled just below.
            response = client.newCall(request).execute();
        } catch (IOException e) {
            LogUtils.e(e.getMessage());
        }
        // Null means the call threw; a non-success status also ends here, with no retry.
        if (response == null || !response.isSuccessful()) {
            LogUtils.e("PostMessage:  server error");
            return;
        }

        String responseBody;
        ResponseBody responseObject = response.body();
        if (responseObject == null) {
            LogUtils.e("PostMessage fail: body null");
            return;
        } else {
            try {
                // string() reads the whole body, and contains matches the marker anywhere in the
                // text.
                responseBody = responseObject.string();
                if (responseBody.contains("MESSAGE_RECEIVED"))
                    PreferenceHelper.commitKeyValue("version_report_time", Calendar.getInstance().getTimeInMillis());
                else if (responseBody.contains("MESSAGE_FAILED"))
                    ;   // 失败时不做处理
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        postMessage();  // 访问网络，结果在responseBody中
    }

}
