/*
 * Reports the outcome of an offline ECG upload to the app log and standard output. The full JSON
 * reply is logged, then a result of "1" prints success and any other result prints failure. A
 * network or server error logs "error" and prints an error line. No service state is changed on
 * any path.
 */
package com.melrenia.bizzaroheart.service;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrenia.bizzaroheart.http.JsonRequestCallback;
import com.melrenia.bizzaroheart.tables.AppLog;

import org.json.JSONObject;

class OfflineEcgCallback extends JsonRequestCallback {
    final BleService service;

    OfflineEcgCallback(BleService service, Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(context, listener, errorListener);
        this.service = service;
    }

    @Override
    public void onResponse(JSONObject response) {
        AppLog.log("BleService", response.toString());
        if ("1".equals(response.optString("result"))) {
            System.out.println("离线心电数据 健康 = 后台返回成功！");
        } else {
            System.out.println("离线心电数据 健康 = 后台返回失败");
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppLog.log("BleService", "error");
        System.out.println("离线心电数据 健康 = 后台错误");
    }
}
