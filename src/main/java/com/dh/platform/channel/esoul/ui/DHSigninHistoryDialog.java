/*
 * Is built only through newInstance, which stores the saved account the view later reads. The
 * enter button passes uid, uname and token to DHSigninHelper.historySignin and turns its answer
 * into this dialog's result. The other-account button and a back press both go through
 * cancelDialog.
 */
package com.dh.platform.channel.esoul.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.utils.DHUIHelper;
import com.dh.platform.channel.dh.DHSigninCfg;
import com.dh.platform.channel.esoul.DHSigninHelper;
import com.dh.platform.channel.esoul.entities.DHSigninInfo;
import com.dh.platform.widget.DHPlatformBaseDialog;

/**
 * Offers the saved account: "enter" signs in with its token, "other account" closes the dialog.
 * Anything but a successful sign-in reports result 1, so the caller can offer the sign-in dialog.
 */
public class DHSigninHistoryDialog extends DHPlatformBaseDialog {
    private DHSigninInfo info;

    public static DHSigninHistoryDialog newInstance(DHSigninInfo info) {
        DHSigninHistoryDialog dialog = new DHSigninHistoryDialog();
        // onCreateView reads info, so it must be set before the dialog is shown.
        dialog.info = info;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, "dh_signin_history_dialog");
        TextView account = (TextView) DHUIHelper.findViewById(view, "dh_history_account", mCtx);
        // The label shows the stored accountview, not uname.
        account.setText(info.getAccountview());

        Button enter = (Button) DHUIHelper.findViewById(view, "dh_history_enter", mCtx);
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DHSigninHelper.getInstance().historySignin(getShowActivity(), info.getUid(), info.getUname(),
                        info.getToken(), new IDHSDKCallback() {
                            @Override
                            public void onDHSDKResult(int requestCode, int resultCode, String msg) {
                                // Dismissing does not fire onCancel, so closing here adds no
                                // second cancel report.
                                dismissDialog();
                                if (resultCode == 0) {
                                    callbackOk(requestCode, msg);
                                } else {
                                    DHSigninCfg.showSigninFail(mCtx, msg);
                                    // Reports the result under the sign-in callback's requestCode,
                                    // not the one given to setDHSDKCallback.
                                    callback(requestCode, 1, msg);
                                }
                            }
                        });
            }
        });

        Button other = (Button) DHUIHelper.findViewById(view, "dh_history_other", mCtx);
        other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports 1 with MSG_CANCEL to the caller's callback.
                cancelDialog();
            }
        });
        return view;
    }
}
