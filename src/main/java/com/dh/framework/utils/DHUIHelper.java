/*
 * View lookup by resource name, and short toasts.
 */
package com.dh.framework.utils;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class DHUIHelper {

    /** The view whose id has that name, looked up in the application's package. */
    public static View findViewById(View parent, String idName, Context context) {
        return parent.findViewById(DHResourceUtils.getId(idName, "id", context));
    }

    public static void ShowToast(Context context, String msg) {
        // Toasts must be shown from a thread with a Looper, normally the main thread.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showConnectionFailed(Context context, String strMsg) {
        // The toast text always comes from the string resource dh_err_connection_failed, and is
        // empty when the app lacks it.
        ShowToast(context, DHResourceUtils.getString("dh_err_connection_failed", context));
    }
}
