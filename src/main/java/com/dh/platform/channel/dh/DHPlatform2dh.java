/*
 * Routes login, payment, logout, exit and Activity lifecycle calls to per-channel IDHPlatformUnion
 * objects, which are chosen by numeric login and pay type codes through PlatformLoader. init fills
 * the type arrays from values cached by DHSigninCfg, or from manifest metadata when nothing is
 * cached, and initialises every matching channel. It then requests fresh login and pay settings
 * from the server and only saves them through DHSigninInit. Each public entry point replaces the
 * stored Activity and callback, and the union last used for login, pay, SKU query or logout
 * becomes mCurrentUnion, which receives the lifecycle and exit calls. Results use request codes 1
 * login, 2 pay, 3 exit, 4 logout and 20 SKU query, with result code 0 for success and 1 for
 * failure.
 */
package com.dh.platform.channel.dh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.DHFramework;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.logsdk.log.Log;
import com.dh.platform.DHPlatform;
import com.dh.platform.IDHPlatformUnion;
import com.dh.platform.types.ChannelTypes;
import com.dh.platform.channel.dh.entities.DHSigninInit;
import com.dh.platform.channel.dh.ui.DHOverseaPayDialog;
import com.dh.platform.channel.dh.ui.DHPayListFragment;
import com.dh.platform.channel.dh.ui.DHSigninCrossDialog;
import com.dh.platform.channel.dh.widget.WebViewActivity;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.utils.PlatformLoader;
import com.dh.platform.widget.floatball.FloatBallManager;
import com.dh.server.DHUrl;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class DHPlatform2dh extends IDHPlatformUnion {

    private                  Activity             mActivity;
    /**
     * Eagerly created single instance; the private constructor leaves getInstance as the only way
     * to reach it.
     */
    private static DHPlatform2dh mDHPlatform2Dh = new DHPlatform2dh();
    private       IDHSDKCallback             mDhsdkCallback;
    /**
     * Pay type codes kept as strings; null until init runs, and every entry must parse as an int
     * because initPay, singlePay and querySkus call Integer.valueOf on it.
     */
    private       String[]                   paytype;
    private       String[]                   logintype;

    /**
     * Union of the channel used most recently; it is replaced by singleLogin, singlePay, querySkus
     * and singleLogout, and it is kept by onDestroy.
     */
    public IDHPlatformUnion             mCurrentUnion;
    private DHSigninCrossDialog mCrossDialog;
    private DHPayListFragment   mPayListDialog;
    private boolean             hasGuest;
    private int     molOpenLevel = -1;
    /**
     * Gates every show and hide of the float ball; read from metadata key dh_center in init and
     * reset to true by onDestroy.
     */
    private boolean showCenter     = true;

    private DHPlatform2dh() {
    }

    public static DHPlatform2dh getInstance() {
        return mDHPlatform2Dh;
    }

    @Override
    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public IDHSDKCallback getDHSDKCallback() {
        return mDhsdkCallback;
    }

    @Override
    public String sdkVersion() {
        return "1.0";
    }

    @Override
    public void init(Activity activity, IDHSDKCallback dhsdkCallback) {
        mActivity = activity;
        mDhsdkCallback = dhsdkCallback;

        // The type arrays are filled from cached or manifest values before the server fetches
        // start, so login and pay work with those values while the requests are in flight.
        Bundle metadata = DHFramework.getInstance().getConf(mActivity).DATA;
        showCenter = metadata.getBoolean("dh_center", true);
        initLoginTypeFromLocal(metadata);
        initPayTypeFromLocal(metadata);

        // Bundle.getInt returns 0 for a missing key, so an absent dh_appId or dh_platform is sent
        // as 0.
        int appId = metadata.getInt("dh_appId");
        fetchLoginType(appId);
        int platform = metadata.getInt("dh_platform");
        fetchPayType(appId, platform);

        // Clicking the float ball opens WebViewActivity on the user-center URL, which is passed in
        // the extra dh_web_url.
        FloatBallManager.getInstance(mActivity).setClickListener(mActivity, new
                View.OnClickListener() {
                    @Override public void onClick(View view) {
                        Intent webIntent = new Intent(mActivity, WebViewActivity.class);
                        webIntent.putExtra("dh_web_url", DHUrl.userCenterUrl
                                (mActivity));
                        mActivity.startActivity(webIntent);
                    }
                });
    }

    private void fetchPayType(int appId, int platform) {
        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>(2);
        map.put("actiontype", "1");
        // gameid joins the two ids with a colon, so appId 123 and platform 2 are sent as "123:2".
        map.put("gameid", appId + ":" + platform);
        DHHttpUtils.get(mActivity, DHUrl.payTypeUrl(mActivity), map,
                new DHHttpCallBack<String>() {
                    @Override public void onSuccess(String data) {
                        super.onSuccess(data);
                        Log.d(data);
                        // The raw response body is handed to savePayTypes; nothing here changes
                        // paytype, so the fetched types are not applied in this run.
                        DHSigninInit info = new DHSigninInit();
                        info.savePayTypes(mActivity, data);
                    }

                    @Override public void onFailure(Throwable throwable, int errorNo, String strMsg) {
                        super.onFailure(throwable, errorNo, strMsg);
                    }
                }, 3, 1);
    }

    private void fetchLoginType(final int appId) {
        DHHttpUtils.get(mActivity, DHUrl.appCfgUrl(mActivity), null, new DHHttpCallBack<String>
                () {
            @Override public void onSuccess(String data) {
                super.onSuccess(data);
                Log.d(data);
                // A null result from parsing skips saving, leaving the previously stored login
                // settings in place.
                DHSigninInit info = DHJsonUtils.fromJson(data, DHSigninInit.class);
                if (null != info) {
                    info.saveInitInfo(mActivity, appId);
                }
            }

            @Override public void onFailure(Throwable throwable, int errorNo, String strMsg) {
                super.onFailure(throwable, errorNo, strMsg);
            }
        }, 3, 1);
    }

    /**
     * Manifest pay types are separated by "|" ("3|5" gives ["3","5"]); a bare number such as 1,
     * which Android stores as an integer, gives ["1"]. If neither source has a value, the type
     * list holds "-1".
     */
    private void initPayTypeFromLocal(Bundle metadata) {
        // A non-empty cached server value wins over the manifest, and the manifest key
        // Mol_Open_Level is only read when the manifest branch is taken.
        String paytypeServer = DHSigninCfg.queryPayType(mActivity);
        if (DHTextUtils.isEmpty(paytypeServer)) {
            String paytypeLocal = metadata.containsKey("dh_payType")
                    ? String.valueOf(metadata.get("dh_payType")) : "-1";
            Log.d("paytype: " + paytypeLocal);
            if (paytypeLocal.contains("|")) {
                paytype = paytypeLocal.split("\\|");
            } else {
                paytype = new String[]{paytypeLocal};
            }
            molOpenLevel = metadata.getInt("Mol_Open_Level", -1);
            initPay();
        } else {
            initPayTypeFromServer(paytypeServer);
        }
    }

    /**
     * Server pay types are comma separated, so "3,5" gives ["3","5"] and "3" gives ["3"].
     */
    private synchronized void initPayTypeFromServer(String paytypeServer) {
        if (paytypeServer.contains(",")) {
            paytype = paytypeServer.split(",");
        } else {
            paytype = new String[]{paytypeServer};
        }
        initPay();
    }

    /**
     * Each pay code is turned into a channel name and its union is initialised; codes with no
     * loaded union are skipped without a report. Results from a union's initPay are forwarded
     * unchanged to the SDK callback, while an empty list fails with request code 0.
     */
    private void initPay() {
        if (this.paytype.length < 1) {
            callbackFail(0, "no paytype defined");
            return;
        }

        for (String apaytype : paytype) {
            // Integer.valueOf throws NumberFormatException for a non-numeric entry; the manifest
            // default "-1" parses to -1.
            int payType = Integer.valueOf(apaytype);
            ChannelTypes.PayType pay = new ChannelTypes.PayType(payType);
            // 通道
            String channel = pay.getChannel();
            IDHPlatformUnion union = PlatformLoader.getUnion(channel);
            if (null != union) {
                union.initPay(mActivity, new IDHSDKCallback() {
                    @Override public void onDHSDKResult(int requestCode, int resultCode, String
                            resultData) {
                        Log.d("initPay-onDHSDKResult, requestCode:" + requestCode + ", " +
                                "resultCode:" + resultCode + ", resultData:" + resultData);
                        if (null != mDhsdkCallback) {
                            mDhsdkCallback.onDHSDKResult(requestCode, resultCode, resultData);
                        }
                    }
                });
            }
        }
    }

    /**
     * The signin string is a JSON array of channel names, for example ["guest","google"]. hasGuest
     * is set by a plain substring search for "guest" over the raw string and is never cleared
     * here. Each name is mapped to a login code, and names that map to -2 are dropped; -2 is the
     * value this class also uses for "no last login".
     */
    private synchronized void initLoginTypeFromServer(@NonNull
                                                              String signin) {
        Log.d("loginChannels: " + signin);

        if (signin.contains("guest")) {
            hasGuest = true;
        }
        String[] channels = DHJsonUtils.fromJson(signin, String[].class);

        ArrayList<String> types = new ArrayList<>();
        ChannelTypes.LoginType loginType = new ChannelTypes.LoginType();
        for (String channel : channels) {
            int type = loginType.getTypeByChannel(channel);
            if ((-2) != type) {
                types.add("" + type);
            }
        }
        // toArray fills the presized array, so logintype holds exactly the mapped codes in server
        // order.
        logintype = new String[types.size()];
        logintype = types.toArray(logintype);

        initLoginChannels();
    }

    private void initLoginTypeFromLocal(Bundle metadata) {
        String loginChannels = DHSigninCfg.queryOauthValue(mActivity);
        if (DHTextUtils.isEmpty(loginChannels)) {
            // Without cached server data, guest login defaults to enabled and the login types
            // default to "6" when dh_signinType is absent.
            hasGuest = metadata.getBoolean("dh_guest", true);
            String logintypeLocal = metadata.containsKey("dh_signinType")
                    ? String.valueOf(metadata.get("dh_signinType")) : "6";
            Log.d("logintype: " + logintypeLocal);
            if (logintypeLocal.contains("|")) {
                logintype = logintypeLocal.split("\\|");
            } else {
                logintype = new String[]{logintypeLocal};
            }
            initLoginChannels();
        } else {
            initLoginTypeFromServer(loginChannels);
        }
    }

    /**
     * Unlike initPay, results from each union's initLogin are only logged and never reach the SDK
     * callback. An empty list fails with request code 0.
     */
    private void initLoginChannels() {
        if (logintype.length < 1) {
            callbackFail(0, "no logintype defined");
            return;
        }

        for (String alogintype : logintype) {
            int loginType = Integer.valueOf(alogintype);
            ChannelTypes.LoginType login = new ChannelTypes.LoginType(loginType);
            // 通道
            String channel = login.getChannel();
            IDHPlatformUnion union = PlatformLoader.getUnion(channel);
            if (null != union) {
                union.initLogin(mActivity, new IDHSDKCallback() {
                    @Override public void onDHSDKResult(int requestCode, int resultCode, String
                            resultData) {
                        Log.d("initLogin-onDHSDKResult, requestCode:" + requestCode + ", " +
                                "resultCode:" + resultCode + ", resultData:" + resultData);
                    }
                });
            }
        }
    }

    /**
     * Success is reported with result code 0; nothing is sent when no callback is set.
     */
    private void callbackOk(int request, String result) {
        Log.d("callbackOk, request:" + request + ", result:" + result);
        if (null != mDhsdkCallback) {
            mDhsdkCallback.onDHSDKResult(request, 0, result);
        }
    }

    /**
     * Failure is reported with result code 1; nothing is sent when no callback is set.
     */
    private void callbackFail(int request, String result) {
        Log.d("callbackFail, request:" + request + ", result:" + result);
        if (null != mDhsdkCallback) {
            mDhsdkCallback.onDHSDKResult(request, 1, result);
        }
    }

    @Override
    public void login(Activity activity, IDHSDKCallback dhsdkCallback) {
        mActivity = activity;
        mDhsdkCallback = dhsdkCallback;
        // A stored last login type other than -2 skips the chooser and logs in straight through
        // that channel; otherwise the cross dialog is shown when any login types exist.
        int type = PlatformLoader.getLastLoginType(mActivity);
        if ((-2) != type) {
            singleLogin(type);
        } else if (null == logintype || 0 == logintype.length) {
            callbackFail(1, "no logintype defined");
        } else {
            showSigninCrossDialog();
        }
    }

    private void showSigninCrossDialog() {
        // The dialog is built once from logintype and hasGuest, so later changes to them reach it
        // only after onDestroy clears mCrossDialog. Its callback is set again on every call so it
        // reports through the current mDhsdkCallback.
        if (null == mCrossDialog) {
            mCrossDialog = DHSigninCrossDialog.newInstance(logintype, hasGuest);
        }
        mCrossDialog.setDHSDKCallback(1, new IDHSDKCallback() {
            @Override public void onDHSDKResult(int requestCode, int resultCode, String
                    resultData) {
                showFloatBallAfterLogin(requestCode, resultCode);
                if (null != mDhsdkCallback) {
                    mDhsdkCallback.onDHSDKResult(requestCode, resultCode, resultData);
                }
            }
        });
        mCrossDialog.showDialog(mActivity, DHSigninCfg.TAG_CROSS_DIALOG);
    }

    private void singleLogin(int type) {
        // Storing the union here makes later lifecycle and exit calls go to the channel that
        // performed the login.
        mCurrentUnion = getLoginUnion(type);
        if (null != mCurrentUnion) {
            mCurrentUnion.login(mActivity, new IDHSDKCallback() {
                @Override public void onDHSDKResult(int requestCode, int resultCode, String
                        resultData) {
                    showFloatBallAfterLogin(requestCode, resultCode);
                    if (null != mDhsdkCallback) {
                        mDhsdkCallback.onDHSDKResult(requestCode, resultCode, resultData);
                    }
                }
            });
        } else {
            callbackFail(1, "fail to init platform");
        }
    }

    private void showFloatBallAfterLogin(int requestCode, int resultCode) {
        if (!showCenter) {
            return;
        }
        // The ball appears only for a successful login, that is request code 1 and result code 0.
        if (1 == requestCode && 0 == resultCode) {
            FloatBallManager.getInstance(mActivity).show(mActivity);
        }
    }

    private void hideFloatBallAfterLogout(int requestCode, int resultCode) {
        if (!showCenter) {
            return;
        }
        // The ball is hidden only for a successful logout, that is request code 4 and result code
        // 0.
        if (4 == requestCode && 0 == resultCode) {
            FloatBallManager.getInstance(mActivity).hide();
        }
    }

    @Override
    public void pay(Activity activity, DHPlatformPayInfo dhsdkPayInfo, IDHSDKCallback
            dhsdkCallback) {
        mActivity = activity;
        mDhsdkCallback = dhsdkCallback;
        // With no types a failure is sent; with several types the channel list needs plugin
        // version 1.14 or newer; with exactly one type the channel pays directly. An empty array
        // reaches the final branch and also reports failure.
        if (null == paytype) {
            mDhsdkCallback.onDHSDKResult(2, 1,
                    "no paytype defined");
        } else if (paytype.length > 1) {
            // 从1.14版本开始，支持多渠道支付
            if (DHPlatform.getInstance().pluginVersion() >= 1.14f) {
                showPayList(activity, dhsdkPayInfo, dhsdkCallback);
            } else {
                callbackFail(2, "multi paytype needs plugin version 1.14");
            }
        } else {
            if (paytype.length == 1) {
                singlePay(dhsdkPayInfo);
            } else if (null != mDhsdkCallback) {
                mDhsdkCallback.onDHSDKResult(2, 1,
                        "no paytype defined");
            }
        }
    }

    @Override
    public void querySkus(Activity activity, ArrayList<String> skus, IDHSDKCallback callback) {
        // Only the first pay type is queried, so paytype must be set and hold at least one entry;
        // a missing union is reported with request code 20.
        int type = Integer.valueOf(paytype[0]);
        mCurrentUnion = getPayUnion(type);
        if (null != mCurrentUnion) {
            mCurrentUnion.querySkus(activity, skus, callback);
        } else {
            callback.onDHSDKResult(20, 1, "fail to init platform");
        }
    }

    private void showPayList(Activity activity, DHPlatformPayInfo dhsdkPayInfo, IDHSDKCallback
            callback) {
        // The list dialog is built once from paytype, but the pay info and callback are refreshed
        // on every call.
        if (null == mPayListDialog) {
            mPayListDialog = DHPayListFragment.newInstance(paytype);
        }

        mPayListDialog.setPayInfo(dhsdkPayInfo);
        mPayListDialog.setCallback(callback);
        mPayListDialog.showDialog(activity);
    }

    private void payAll(DHPlatformPayInfo dhsdkPayInfo) {
        DHOverseaPayDialog payDialog;
        if (dhsdkPayInfo.getRoleLevel() >= molOpenLevel) {
            payDialog = new DHOverseaPayDialog(mActivity, true);
        } else {
            payDialog = new DHOverseaPayDialog(mActivity, false);
        }
        payDialog.setIDHSDKCallback(mDhsdkCallback);
        payDialog.setPayInfo(dhsdkPayInfo);
        payDialog.show();
    }

    private void singlePay(DHPlatformPayInfo dhsdkPayInfo) {
        // With a single pay type the first entry decides the channel, and that union's pay result
        // goes straight to the caller's callback.
        int type = Integer.valueOf(paytype[0]);
        mCurrentUnion = getPayUnion(type);
        if (null != mCurrentUnion) {
            mCurrentUnion.pay(mActivity, dhsdkPayInfo, mDhsdkCallback);
        } else {
            callbackFail(2, "fail to init platform");
        }
    }

    /**
     * Maps a pay code to its channel name and then to a loaded union; it returns whatever
     * PlatformLoader gives, which the callers null-check.
     */
    private IDHPlatformUnion getPayUnion(int type) {
        ChannelTypes.PayType pay = new ChannelTypes.PayType(type);
        // 通道
        String channel = pay.getChannel();
        return PlatformLoader.getUnion(channel);
    }

    @Override
    public void logout(Activity activity, IDHSDKCallback dhsdkCallback) {
        mActivity = activity;
        mDhsdkCallback = dhsdkCallback;
        // With no stored channel, the logout is local only: the ball is hidden, the stored type is
        // reset to -2 and the login state is cleared before success is reported. The constants 4
        // and 0 make the hide happen whenever showCenter is true.
        int type = PlatformLoader.getLastLoginType(mActivity);
        if ((-2) != type) {
            singleLogout(type);
        } else {
            hideFloatBallAfterLogout(4, 0);
            PlatformLoader.saveLastLoginType(mActivity, -2);
            DHPlatform.getInstance().getSDKCfg().clearLogin();
            callbackOk(4, "logout success");
        }
    }

    private void singleLogout(int type) {
        // The channel's logout result is handled by LogoutCallback, which clears the saved state
        // only on success.
        LogoutCallback logoutCallback = new LogoutCallback();
        mCurrentUnion = getLoginUnion(type);
        if (null != mCurrentUnion) {
            mCurrentUnion.logout(mActivity, logoutCallback);
        } else {
            callbackFail(4, "fail to init platform");
        }
    }

    /**
     * Same lookup as getPayUnion, but through the login type table.
     */
    private IDHPlatformUnion getLoginUnion(int type) {
        ChannelTypes.LoginType login = new ChannelTypes.LoginType(type);
        // 通道
        String channel = login.getChannel();
        return PlatformLoader.getUnion(channel);
    }

    @Override
    public void exit(Activity activity, final IDHSDKCallback dhsdkCallback) {
        mActivity = activity;
        mDhsdkCallback = dhsdkCallback;

        // With an active channel, its exit result is relayed. A request code 3 success clears the
        // login and is reported as 3,0, any other exit outcome becomes 3,1, and results for other
        // requests pass through unchanged. The relay reads mDhsdkCallback when the result arrives
        // rather than the parameter.
        if (null != mCurrentUnion) {
            mCurrentUnion.exit(mActivity, new IDHSDKCallback() {
                @Override public void onDHSDKResult(int requestCode, int resultCode, String
                        resultData) {

                    Log.d("onExitCallback: " + requestCode + "," + resultCode + "," + resultData);
                    if (requestCode == 3) {
                        if (0 == resultCode) {
                            DHPlatform.getInstance().getSDKCfg().clearLogin();
                            mDhsdkCallback.onDHSDKResult(3, 0, resultData);
                        } else {
                            mDhsdkCallback.onDHSDKResult(3, 1, resultData);
                        }
                    } else {
                        mDhsdkCallback.onDHSDKResult(requestCode, resultCode, resultData);
                    }
                }
            });
        } else {
            // With no channel in use, exit succeeds at once after clearing the login state.
            DHPlatform.getInstance().getSDKCfg().clearLogin();
            dhsdkCallback.onDHSDKResult(3, 0,
                    "exit game");
        }
    }

    @Override
    public void onCreate(Activity activity) {
        // Lifecycle calls are forwarded only when a channel has been used, and the same rule holds
        // for each forwarding method below.
        if (null != mCurrentUnion) {
            mCurrentUnion.onCreate(activity);
        }
    }

    @Override
    public void onRestart(Activity activity) {
        if (null != mCurrentUnion) {
            mCurrentUnion.onRestart(activity);
        }
    }

    @Override
    public void onNewIntent(Activity activity, Intent newIntent) {
        if (null != mCurrentUnion) {
            mCurrentUnion.onNewIntent(activity, newIntent);
        }
    }

    @Override
    public void onStart(Activity activity) {
        if (null != mCurrentUnion) {
            mCurrentUnion.onStart(activity);
        }
    }

    @Override
    public void onResume(Activity activity) {
        // The float ball is shown before the channel sees onResume; showFloat shows it only while
        // a user is logged in.
        showFloat(activity);
        if (null != mCurrentUnion) {
            mCurrentUnion.onResume(activity);
        }
    }

    @Override
    public void showFloat(Activity activity) {
        // FloatBallManager is looked up with the given activity but shown on mActivity, the
        // activity stored by the last public call.
        if (showCenter && DHPlatform.getInstance().getSDKCfg().isLogin()) {
            FloatBallManager.getInstance(activity).show(mActivity);
        }
    }

    @Override
    public void onPause(Activity activity) {
        // The ball is hidden on every pause when showCenter is true, whether or not a user is
        // logged in.
        hideFloat(activity);
        if (null != mCurrentUnion) {
            mCurrentUnion.onPause(activity);
        }
    }

    @Override
    public void hideFloat(Activity activity) {
        if (showCenter) {
            FloatBallManager.getInstance(activity).hide();
        }
    }

    @Override
    public void onStop(Activity activity) {
        if (null != mCurrentUnion) {
            mCurrentUnion.onStop(activity);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        if (null != mCurrentUnion) {
            mCurrentUnion.onDestroy(activity);
        }

        // Only the activity, callback, cross dialog and showCenter are reset. The type arrays,
        // mCurrentUnion and the pay list dialog survive until init or a later call replaces them.
        mActivity = null;
        mDhsdkCallback = null;
        mCrossDialog = null;
        showCenter = true;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (null != mCurrentUnion) {
            mCurrentUnion.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * Resetting the stored login type to -2 on success sends the next login through the chooser
     * dialog. The ball is hidden only if the channel itself reported request code 4. Any non-zero
     * result is turned into a request code 4 failure with a fixed message.
     */
    private class LogoutCallback implements IDHSDKCallback {
        @Override public void onDHSDKResult(int requestCode, int resultCode, String resultData) {
            if (resultCode == 0) {
                DHPlatform.getInstance().getSDKCfg().clearLogin();
                PlatformLoader.saveLastLoginType(mActivity, -2);

                hideFloatBallAfterLogout(requestCode, resultCode);
                callbackOk(4, resultData);
            } else {
                callbackFail(4, "logout failed, pleas retry");
            }
        }
    }

}
