/*
 * Wraps the private preferences file that BleService, ChatService and the tests all read and write
 * by the same keys. Writes use apply, which updates memory at once and saves to disk in the
 * background. getInt returns 0 for any unset key, so unset switches and parameters read as 0.
 */
package com.melrenia.bizzaroheart.tables;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and last uploads, kept in the shared preferences "bizzaroheart".
 */
public class DataStore {
    private final SharedPreferences preferences;

    public DataStore(Context context) {
        preferences = context.getSharedPreferences("bizzaroheart", Context.MODE_PRIVATE);
    }

    public void saveUploadData(String json) {
        preferences.edit().putString("uploadData", json).apply();
    }

    public void saveErrorSleepData(String json) {
        preferences.edit().putString("errorSleepData", json).apply();
    }

    public int getUploadSwitchOne() {
        return getInt("uploadSwitchOne");
    }

    public int getUploadSwitchTwo() {
        return getInt("uploadSwitchTwo");
    }

    public String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }
}
