/*
 * Static helpers that write every SDK message under the tag "DHSDK" at debug, error or verbose
 * level.
 */
package com.dh.logsdk.log;

/**
 * The SDK's log, over android.util.Log with one tag.
 */
public class Log {
    private static final String TAG = "DHSDK";

    public static void d(String msg) {
        // String.valueOf turns a null message into the text "null" rather than passing null to
        // android.util.Log.
        android.util.Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String msg, String more) {
        android.util.Log.d(TAG, msg + more);
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, String.valueOf(msg));
    }

    public static void v(String msg) {
        android.util.Log.v(TAG, String.valueOf(msg));
    }
}
