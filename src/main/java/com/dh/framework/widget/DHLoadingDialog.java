/*
 * Wraps one ProgressDialog that is shown and dismissed around work, keeping the current dialog in
 * a field.
 */
package com.dh.framework.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.dh.framework.utils.DHResourceUtils;

/**
 * Modal "loading" dialog shown while a request is on its way. Shown only over an Activity.
 */
public class DHLoadingDialog {
    private final Context context;
    private ProgressDialog dialog;

    public DHLoadingDialog(Context context) {
        this.context = context;
    }

    public void showDialog() {
        // A context that is not an Activity, or a finishing activity, shows nothing and avoids a
        // window token error; dismissDialog then does nothing.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog = new ProgressDialog(context);
            dialog.setMessage(DHResourceUtils.getString("dh_loading", context));
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next showDialog starts fresh.
        dialog = null;
    }
}
