/*
 * Fetches the installment date check for one battery with a blocking GET and returns the raw reply
 * body. requestConfig returns null on any failure, so callers must check for null and should call
 * it off the UI thread.
 */
package com.cynerix.bmsmate.net;

import base.HttpCall;

import android.app.Activity;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import util.AppLog;

import http.HttpClient;
import http.HttpRequest;
import http.HttpResponse;
import http.HttpResponseBody;
import http.RequestBuilder;

public class PayInstallmentRequester {
    String mBatSN;

    private final Activity mActivity;


    public PayInstallmentRequester(Activity activity, String batterySN) {
        mActivity = activity;
        mBatSN = batterySN;
    }

    @Nullable
    public String requestConfig() {
        // The battery serial is added as the sn query parameter, joined to the URL as it is.
        String url = "http://203.0.113.10:8550/pay_installment/checkDate?sn=" + mBatSN;

        HttpClient client = new HttpClient();
        TimeUnit unit = TimeUnit.SECONDS;
        client.setConnectTimeout(15L);
        client.setReadTimeout(15L);

        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.setUrl(url);
        HttpRequest request = requestBuilder.get().build();
        HttpResponse response = null;
        try {
            response = new HttpCall(client, request).execute();
        } catch (IOException e) {
            AppLog.log(e.getMessage());
        }
        // A call that threw and a failed status both give null.
        if (response == null || !response.isSuccessful()) {
            AppLog.log("checkUpdate:  server error");
            return null;
        }

        String responseBody;
        HttpResponseBody responseObject = response.body;
        if (responseObject == null) {
            AppLog.log("checkUpdate fail: body null");
            return null;
        } else {
            try {
                // On success the whole body text comes back unparsed.
                return responseBody = responseObject.readString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when reading the body throws.
        return null;
    }

}
