/*
 * Upload callbacks extend this so that one object can be given to a JsonObjectRequest as both its
 * success and its error listener, as BleService.post does. It also holds a context and two more
 * listeners for subclasses; BleService passes null for both.
 */
package com.melrenia.bizzaroheart.http;

import android.content.Context;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Base of the upload callbacks: one object answers both the response and the error of a request.
 */
public abstract class JsonRequestCallback implements Response.Listener<JSONObject>, Response.ErrorListener {
    protected final Context context;
    protected final Response.Listener<JSONObject> listener;
    protected final Response.ErrorListener errorListener;

    public JsonRequestCallback(Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this.context = context;
        this.listener = listener;
        this.errorListener = errorListener;
    }
}
