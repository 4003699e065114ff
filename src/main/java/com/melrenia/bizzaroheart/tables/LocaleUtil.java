/*
 * Reads the current configuration's locale on every call, so a locale change shows on the next
 * call.
 */
package com.melrenia.bizzaroheart.tables;

import android.content.Context;

public class LocaleUtil {
    /**
     * 0 for a Chinese locale, 1 for any other.
     */
    public static int getCountryCode(Context context) {
        return "zh".equals(context.getResources().getConfiguration().locale.getLanguage()) ? 0 : 1;
    }
}
