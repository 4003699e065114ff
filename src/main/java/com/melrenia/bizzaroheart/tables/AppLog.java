/*
 * Sends every message to Logcat at debug level under the given tag.
 */
package com.melrenia.bizzaroheart.tables;

import android.util.Log;

public class AppLog {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
