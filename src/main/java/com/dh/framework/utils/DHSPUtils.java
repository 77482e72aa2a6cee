/*
 * Wraps the private preferences file "dh_sdk"; each getInstance call opens a new wrapper over the
 * same file.
 */
package com.dh.framework.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences file.
 */
public class DHSPUtils {
    private final SharedPreferences prefs;

    private DHSPUtils(Context context) {
        prefs = context.getSharedPreferences("dh_sdk", Context.MODE_PRIVATE);
    }

    public static DHSPUtils getInstance(Context context) {
        return new DHSPUtils(context);
    }

    public void setString(String key, String value) {
        // apply writes to disk in the background, but getString sees the new value at once.
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }
}
