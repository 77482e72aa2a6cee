/*
 * Adapts the sign-in flow to the platform union interface as a singleton created when the class
 * loads. Each entry point stores the latest Activity and callback in fields. init, logout and exit
 * answer at once through the callback, while login opens a dialog that reports through it later.
 * When the saved sign-in type says history is in use, login first offers a saved account and falls
 * back to the regular sign-in dialog; onDestroy drops the stored references.
 */
package com.dh.platform.channel.esoul;

import android.app.Activity;

import com.dh.callback.IDHSDKCallback;
import com.dh.platform.IDHPlatformUnion;
import com.dh.platform.channel.dh.DHSigninCfg;
import com.dh.platform.channel.esoul.db.DHSigninDBHelper;
import com.dh.platform.channel.esoul.entities.DHSigninInfo;
import com.dh.platform.channel.esoul.ui.DHSigninDialog;
import com.dh.platform.channel.esoul.ui.DHSigninHistoryDialog;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.utils.PlatformLoader;

import java.util.List;

public class DHPlatform2esoul extends IDHPlatformUnion {
    private Activity mActivity;
    private IDHSDKCallback mDhsdkCallback;
    private static DHPlatform2esoul mDHPlatform2esoul = new DHPlatform2esoul();
    private DHSigninDialog mSigninDialog;

    private DHPlatform2esoul(){

    }

    public static DHPlatform2esoul getInstance(){
        return mDHPlatform2esoul;
    }

    @Override
    public String sdkVersion(){
        return "1.0";
    }

    @Override
    public void init(Activity activity, IDHSDKCallback dhsdkCallback){
        this.mActivity = activity;
        this.mDhsdkCallback = dhsdkCallback;
        // Reports success immediately with request code 0 and does no other work; unlike logout
        // and exit, it calls the callback without a null check.
        this.mDhsdkCallback.onDHSDKResult(0, 0, "init ok");
    }

    @Override
    public void login(Activity activity, IDHSDKCallback dhsdkCallback){
        this.mActivity = activity;
        this.mDhsdkCallback = dhsdkCallback;

        int historyType = PlatformLoader.querySigninType(mActivity);
        // 6: the last sign-in was saved to history
        if (6 == historyType) {
            // Only the first entry returned by find is offered; a null or empty list falls through
            // to the normal sign-in dialog. Type 6 is written by DHSigninHelper.sendSigninInfo
            // after a saved sign-in.
            List<DHSigninInfo> infos = DHSigninDBHelper.getInstance(mActivity).find(mActivity);
            if(infos != null && infos.size()>0){
                DHSigninInfo info = infos.get(0);
                DHSigninHistoryDialog historyDialog = DHSigninHistoryDialog.newInstance(info);
                // The history dialog reports with request code 1. Success goes straight to the
                // game callback, and any non-zero result code opens the normal sign-in dialog
                // instead. mDhsdkCallback is read when the result arrives, so the result reaches
                // the callback stored by the latest call, and nothing is sent if onDestroy cleared
                // it.
                historyDialog.setDHSDKCallback(1, new IDHSDKCallback() {
                    @Override
                    public void onDHSDKResult(int requestCode, int resultCode, String resultData) {
                        if(1 == requestCode){
                            if(resultCode == 0){
                                if(mDhsdkCallback != null){
                                    mDhsdkCallback.onDHSDKResult(requestCode, resultCode, resultData);
                                }
                            }
                            else{
                                showSigninDialog();
                            }
                        }
                    }
                });
                historyDialog.showDialog(mActivity, DHSigninCfg.TAG_HISTORY_DIALOG);
                // The return keeps the sign-in dialog from opening on top of the history dialog.
                return;
            }
        }
        showSigninDialog();
    }

    /**
     * Reuses one dialog instance until onDestroy clears it, but sets the callback on every call so
     * that results go to the callback from the most recent entry point.
     */
    private void showSigninDialog() {
        if(mSigninDialog == null){
            mSigninDialog = DHSigninDialog.newInstance();
        }
        mSigninDialog.setDHSDKCallback(1, mDhsdkCallback);
        mSigninDialog.showDialog(mActivity, DHSigninCfg.TAG_SIGNIN_DIALOG);
    }

    @Override
    public void pay(Activity activity, DHPlatformPayInfo dhsdkPayInfo, IDHSDKCallback dhsdkCallback){
        this.mActivity = activity;
        this.mDhsdkCallback = dhsdkCallback;
    }
    @Override
    public void logout(Activity activity, IDHSDKCallback dhsdkCallback){
        this.mActivity = activity;
        this.mDhsdkCallback = dhsdkCallback;
        if(this.mDhsdkCallback != null){
            this.mDhsdkCallback.onDHSDKResult(4, 0, "loginout success");
        }
    }
    @Override
    public void exit(Activity activity, IDHSDKCallback dhsdkCallback){
        this.mActivity = activity;
        this.mDhsdkCallback = dhsdkCallback;
        if(this.mDhsdkCallback != null){
            this.mDhsdkCallback.onDHSDKResult(3, 0, "exit game");
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        this.mActivity = null;
        this.mDhsdkCallback = null;
        this.mSigninDialog = null;
    }
}
