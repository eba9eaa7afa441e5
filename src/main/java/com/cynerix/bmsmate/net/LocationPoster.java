/*
 * Sends a device serial number and position to the server as JSON and, once the server
 * acknowledges, records the time and position in preferences. The constructor formats the
 * coordinates up front, PostMessage does the blocking request, and run lets the whole job be
 * handed to a background thread.
 */
package com.cynerix.bmsmate.net;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cynerix.bmsmate.DeviceDataActivity;
import com.cynerix.bmsmate.utility.LogUtils;
import com.cynerix.bmsmate.utility.PreferenceHelper;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class LocationPoster implements Runnable {

    private final DeviceDataActivity mActivity;
    private final LocationMessage locationMessage;
    private final String locationString;

    public LocationPoster(DeviceDataActivity activity, String sn, Location location) {
        mActivity = activity;
        // Locale.US keeps a dot as decimal separator on every device, and six places fix the
        // precision, e.g. 22.5431 becomes "22.543100".
        String latString = String.format(Locale.US, "%.6f", location.getLatitude());
        String lonString = String.format(Locale.US, "%.6f", location.getLongitude());
        // The format receives longitude first, then latitude.
        locationString = String.format(Constants.LOCATION_FORMAT, lonString, latString);

        locationMessage = new LocationMessage(sn, locationString);
    }


    /**
     * Without a serial number nothing is sent. The request blocks until a reply or the timeout, so
     * this belongs off the UI thread, normally reached through run.
     */
    public void PostMessage() {
        if (TextUtils.isEmpty(locationMessage.getSn())) return;

        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(Constants.TIMEOUT, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(Constants.TIMEOUT, TimeUnit.SECONDS);

        // 使用工厂设置gson的默认时间日期的text
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        String jsonObject = gson.toJson(locationMessage);
        LogUtils.d("Location PostMessage params:" + jsonObject);
        String url = String.format(Constants.LOCATION_POST_URL, Constants.IP);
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
                    LogUtils.d("post message result:" + result);
                    // Only an acknowledged post updates the stored time (milliseconds since the
                    // epoch) and location; failures leave the previous values in place.
                    if (result.contains(Constants.MESSAGE_RECEIVED)) {
                        LogUtils.d("post message: MESSAGE_RECEIVED");
                        PreferenceHelper.commitKeyValue(PreferenceHelper.KEY_LAST_LOCATE_TIME,
                                Calendar.getInstance().getTimeInMillis());
                        PreferenceHelper.commitKeyValue(PreferenceHelper.KEY_LAST_LOCATION, locationString);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else
                LogUtils.e("post message fail: body null");
        } else {
            LogUtils.e("post message:  server error");
        }
    }

    @Override
    public void run() {
        PostMessage();
    }
}
