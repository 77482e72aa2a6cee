/*
 * Collects device facts from Build, system services and display metrics as plain strings. The
 * network and SIM lookups replace missing values with fixed fallbacks, so they never return null.
 */
package com.dh.framework.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * What the event log and the sign-in requests say about the device.
 */
public class DHDeviceUtils {

    /** MD5 of the device's Android id and model: one value per device and app signer. */
    public static String getDeviceMD5(Context context) {
        // A null id still hashes, since string concatenation writes it as "null"; the result is
        // hex text from DHSecurityUtils.getMd5.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return DHSecurityUtils.getMd5(androidId + Build.MANUFACTURER + Build.MODEL);
    }

    public static String GetBrand() {
        return Build.BRAND;
    }

    public static String GetPhoneModelName() {
        return Build.MODEL;
    }

    /** "WIFI", "MOBILE" and so on, or "none" without a connection or its name. */
    @SuppressWarnings("deprecation")
    public static String GetNetTypeName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each step is null-checked because the service can be absent and getActiveNetworkInfo
        // returns null when no network is active.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        String name = info == null ? null : info.getTypeName();
        return name == null ? "none" : name;
    }

    /** The SIM's operator, or "" when there is none (the event log's map takes no null). */
    public static String GetSimOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is handled the same way as a missing name.
        String name = tm == null ? null : tm.getSimOperatorName();
        return name == null ? "" : name;
    }

    /** Screen size in pixels, such as "1080*1920". */
    public static String GetRatio(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Reports the pixels of the current orientation, so a landscape screen puts the larger
        // number first, such as "1920*1080".
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    @SuppressWarnings("deprecation")
    public static String GetSerial() {
        return Build.SERIAL;
    }

    public static String GetSystemVersionRelease() {
        return Build.VERSION.RELEASE;
    }
}
