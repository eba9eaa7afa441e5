package com.cynerix.bmsmate.net;

import base.HttpBody;
import base.HttpCall;

import android.app.Activity;
import android.widget.Toast;

import com.cynerix.bmsmate.R;

import json.JsonBuilder;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import util.AppLog;
import util.PrefsStore;

import http.HttpClient;
import http.HttpRequest;
import http.HttpResponse;
import http.HttpResponseBody;
import http.RequestBuilder;

public class HexVersionReporter implements Runnable {
    public static final int NORMAL_REPORT       = 0;
    public static final int UPDATE_REPORT       = 1;


    private final Activity mActivity;
    private HexReportMessage hexReportMessage;
    private final int type;

    public HexVersionReporter(Activity activity, String sn, String version, String patch, int Type) {
        mActivity = activity;
        type = Type;
        hexReportMessage = new HexReportMessage(sn, version, patch);
    }

    private void showMessageToast() {
        Toast.makeText(mActivity, R.string.message_sent, Toast.LENGTH_SHORT).show();
    }


    private void showToast() {
        mActivity.runOnUiThread(new ScanTimeoutTask(3, this));
    }


    public void postMessage() {
        String url = null;

        HttpClient client = new HttpClient();
        TimeUnit unit = TimeUnit.SECONDS;
        client.setConnectTimeout(15L);
        client.setReadTimeout(15L);

        JsonBuilder builder = new JsonBuilder();
        builder.datePattern = "yyyy-MM-dd HH:mm:ss";
        String jsonMessage = builder.create().toJson(hexReportMessage);

        if (type == UPDATE_REPORT)
            url = "http://203.0.113.10:8550/reportHexUpdateStatus";
        else if (type == NORMAL_REPORT)
            url = "http://203.0.113.10:8550/reportHexVersion";

        HttpBody body = null;

        body = HttpBody.create(Constants.JSON, jsonMessage);
        RequestBuilder requestBuilder = new RequestBuilder();

        requestBuilder.setUrl(url);
        requestBuilder.setMethod("POST", body);

        HttpRequest request = requestBuilder.build();
        HttpResponse response = null;
        try {
            response = new HttpCall(client, request).execute();
        } catch (IOException e) {
            AppLog.log(e.getMessage());
        }
        if (response == null || !response.isSuccessful()) {
            AppLog.log("PostMessage:  server error");
            return;
        }

        String responseBody;
        HttpResponseBody responseObject = response.body;
        if (responseObject == null) {
            AppLog.log("PostMessage fail: body null");
            return;
        } else {
            try {
                responseBody = responseObject.readString();
                if (responseBody.contains("MESSAGE_RECEIVED"))
                    PrefsStore.put(Calendar.getInstance().getTimeInMillis(), "version_report_time");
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
