/*
 * Gives the SDK's dialogs a shared base. They inflate a layout by name and report results through
 * one IDHSDKCallback with the request code given in setDHSDKCallback. Every cancel path ends in
 * cancelDialog, which dismisses and then reports 1 with MSG_CANCEL. Subclasses use dismissDialog
 * plus callback or callbackOk to report a real result.
 */
package com.dh.platform.widget;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.utils.DHResourceUtils;

/**
 * Base of the SDK's dialogs: shows a layout by name over an activity and reports to the callback
 * set with setDHSDKCallback. Closing it without a result (back, outside touch) reports result 1
 * with MSG_CANCEL.
 */
public class DHPlatformBaseDialog extends DialogFragment {
    public static final String MSG_CANCEL = "cancel";

    /**
     * Is null until onAttach, so subclasses may use it only from view creation onward.
     */
    protected Context mCtx;
    private Activity mShowActivity;
    private int mRequestCode;
    private IDHSDKCallback mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCtx = activity;
        // Replaces the activity set by showDialog with the one actually attached.
        mShowActivity = activity;
    }

    /**
     * Is an overload, not an override; a subclass's onCreateView calls it with its layout name.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, String layoutName) {
        return inflater.inflate(DHResourceUtils.getLayout(layoutName, mCtx), container, false);
    }

    public void setDHSDKCallback(int requestCode, IDHSDKCallback callback) {
        mRequestCode = requestCode;
        mCallback = callback;
    }

    public void showDialog(Activity activity, String tag) {
        // Set before show, so getShowActivity already returns the activity before the fragment is
        // attached.
        mShowActivity = activity;
        show(activity.getFragmentManager(), tag);
    }

    public Activity getShowActivity() {
        return mShowActivity;
    }

    public void callbackOk(int requestCode, String data) {
        callback(requestCode, 0, data);
    }

    protected void callback(int requestCode, int resultCode, String data) {
        // With no callback set, results are dropped without error.
        if (mCallback != null) {
            mCallback.onDHSDKResult(requestCode, resultCode, data);
        }
    }

    /**
     * Told msg by a dialog this one opened and that closed without a result. A plain cancel shows
     * this dialog again; anything else closes this one too.
     */
    public boolean isForceClose(String msg) {
        if (MSG_CANCEL.equals(msg)) {
            reShowDialog();
            return false;
        }
        // Also cancelling this dialog means its own callback receives 1 with MSG_CANCEL.
        cancelDialog();
        return true;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancelDialog();
    }

    public void cancelDialog() {
        dismissDialog();
        callback(mRequestCode, 1, MSG_CANCEL);
    }

    public void dismissDialog() {
        // Allows state loss, so dismissal does not throw after the activity has saved its state.
        dismissAllowingStateLoss();
    }

    public void hideDialog() {
        // getDialog is null before the dialog is created and after it is dismissed, so hiding and
        // re-showing do nothing then.
        if (getDialog() != null) {
            getDialog().hide();
        }
    }

    public void reShowDialog() {
        if (getDialog() != null) {
            getDialog().show();
        }
    }
}
