/*
 * Handles the server's reply to an error-sleep upload. When the result is "1", it saves the
 * service's error-sleep JSON to the data store. On any reply or on a network error, it clears the
 * service's pending error-sleep field.
 */
package com.melrenia.bizzaroheart.service;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrenia.bizzaroheart.http.JsonRequestCallback;

import org.json.JSONObject;

class ErrorSleepUploadCallback extends JsonRequestCallback {
    final BleService service;

    ErrorSleepUploadCallback(BleService service, Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(context, listener, errorListener);
        this.service = service;
    }

    @Override
    public void onResponse(JSONObject response) {
        System.out.println("ble 错误睡眠 上传数据到后台 = result  = " + response.toString());
        if (response.optString("result").equals("1")) {
            this.service.dataStore.saveErrorSleepData(this.service.errorSleepJson.toString());
            System.out.println("ble 错误睡眠  上传数据到后台 = 成功");
        }
        // This runs whether or not the result was "1", so the field ends up null after every
        // reply.
        this.service.pendingErrorSleep = null;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        this.service.pendingErrorSleep = null;
    }
}
