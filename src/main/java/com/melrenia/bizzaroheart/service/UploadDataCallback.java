/*
 * Handles the server's reply to a data upload. When the result is "1", it saves the service's
 * upload JSON to the data store and then calls the service's upload-success method. Any other
 * result, or a network error, leaves the service untouched.
 */
package com.melrenia.bizzaroheart.service;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrenia.bizzaroheart.http.JsonRequestCallback;

import org.json.JSONObject;

class UploadDataCallback extends JsonRequestCallback {
    final BleService service;

    UploadDataCallback(BleService service, Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(context, listener, errorListener);
        this.service = service;
    }

    @Override
    public void onResponse(JSONObject response) {
        System.out.println("ble 得到  上传数据到后台 = result  = " + response.toString());
        if (response.optString("result").equals("1")) {
            this.service.dataStore.saveUploadData(this.service.uploadDataJson.toString());
            System.out.println("ble 得到  上传数据到后台 = 成功");
            this.service.onUploadSuccess();
        }
    }

    /**
     * Network errors are ignored: nothing is saved, logged or retried.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
