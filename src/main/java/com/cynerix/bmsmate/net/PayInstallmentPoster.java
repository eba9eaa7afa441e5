/*
 * Posts an ActivationRecordMessage as JSON to the installment record endpoint, using the app's own
 * HttpClient and HttpCall classes. run calls postActivationMessage, which blocks on the network,
 * so it belongs on a worker thread. Failures are only logged, and the reply is read but not acted
 * on.
 */
package com.cynerix.bmsmate.net;

import base.HttpBody;
import base.HttpCall;

import json.JsonBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import util.AppLog;

import http.HttpClient;
import http.HttpRequest;
import http.HttpResponse;
import http.HttpResponseBody;
import http.RequestBuilder;

public class PayInstallmentPoster implements Runnable {

    ActivationRecordMessage activationRecordMessage;


    /**
     * The message is stored as given and serialized only when run executes.
     */
    public PayInstallmentPoster(ActivationRecordMessage activationRecordMessage) {

        this.activationRecordMessage = activationRecordMessage;
    }


    public void postActivationMessage() {
        HttpClient client = new HttpClient();
        TimeUnit unit = TimeUnit.SECONDS;
        client.setConnectTimeout(15L);
        client.setReadTimeout(15L);

        JsonBuilder builder = new JsonBuilder();
        // Date fields of the record are written with this pattern.
        builder.datePattern = "yyyy-MM-dd HH:mm:ss";
        String jsonMessage = builder.create().toJson(activationRecordMessage);

        HttpBody body = HttpBody.create(Constants.JSON, jsonMessage);
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.setUrl("http://203.0.113.10:8550/pay_installment/postRecord");
        requestBuilder.setMethod("POST", body);

        HttpRequest request = requestBuilder.build();
        HttpResponse response = null;
        try {
            // This call blocks; an IOException is logged and leaves response null.
            response = new HttpCall(client, request).execute();
        } catch (IOException e) {
            AppLog.log(e.getMessage());
        }
        // Covers both a call that threw and an unsuccessful status; nothing is retried.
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
                // The body is read in full; a MESSAGE_RECEIVED reply leads to no further action.
                responseBody = responseObject.readString();
                if (responseBody.contains("MESSAGE_RECEIVED"))
                    ;   // 收到确认后无需处理
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        postActivationMessage();  // 访问网络，结果在responseBody中
    }

}
