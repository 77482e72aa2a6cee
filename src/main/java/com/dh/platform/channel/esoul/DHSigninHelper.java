/*
 * Runs the network side of account sign-in, sign-up, guest sign-in and saved-token sign-in. Each
 * outcome is reported through IDHSDKCallback with request code 1 and result code 0 for success or
 * 1 for failure. The password flows first fetch an RSA key over HTTP, then hash the password with
 * MD5, encrypt it, hex-encode it and send it; the guest and token flows skip the key step. Every
 * flow ends in sendSigninInfo, which parses the reply, optionally stores the account as history,
 * fills the login result and asks for a security hint. A loading dialog is shown at the start and
 * dismissed on each outcome.
 */
package com.dh.platform.channel.esoul;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.DHFramework;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.utils.DHDeviceUtils;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.framework.utils.DHSecurityUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.framework.widget.DHLoadingDialog;
import com.dh.log.DHLogAgent;
import com.dh.logsdk.log.Log;
import com.dh.platform.DHPlatform;
import com.dh.platform.channel.esoul.db.DHSigninDBHelper;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.utils.PlatformLoader;
import com.dh.server.DHUrl;

import java.security.PublicKey;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class DHSigninHelper {
    private final static DHSigninHelper mSigninHelper = new DHSigninHelper();
    /**
     * Cookies from the RSA key request, which sendSigninInfo passes on so the sign-in request
     * shares the key fetch's cookie session. The field keeps its previous value, null at first,
     * when the returned client is not a DefaultHttpClient.
     */
    private CookieStore cookieStore;
    /**
     * These values select in encryptSignin which request follows the key fetch; any other value
     * reports "illegal login type".
     */
    private static final int TYPE_SIGNIN = 1;
    private static final int TYPE_SIGNUP = 2;

    private DHSigninHelper(){

    }

    public static DHSigninHelper getInstance(){
        return mSigninHelper;
    }

    /**
     * Fills the login result object taken from the SDK config and returns it. For
     * "LoginType_Quick_Visitor" the account goes to mobileinfo and the id to guestid; for any
     * other type they go to account and accountid, and the other pair is not written here.
     * loginType comes from optString, which gives "" for a missing field, so the equals call does
     * not throw.
     */
    private DHPlatformLoginResult initLoginEntity(String accountid, String account, String loginType,
                                                  String token, String sign, String timestamp, String accountview ){
        DHPlatformLoginResult dhsdkResult = DHPlatform.getInstance().getSDKCfg().getLoginResult();
        dhsdkResult.token = token;
        dhsdkResult.sign = sign;
        dhsdkResult.timestamp = timestamp;
        dhsdkResult.logintype = loginType;
        dhsdkResult.accountview = accountview;

        if(loginType.equals("LoginType_Quick_Visitor")){
            dhsdkResult.mobileinfo = account;
            dhsdkResult.guestid = accountid;
        }
        else{
            dhsdkResult.accountid = accountid;
            dhsdkResult.account = account;
        }

        return dhsdkResult;
    }

    /**
     * Builds an RSA key from the "ModulusKey" and "ExponentKey" strings in the reply, both read as
     * radix 16. It returns null when the reply is not JSON or RSAUtils yields null, and the caller
     * reports null as "rsa encrypt failed".
     */
    @Nullable
    private PublicKey getPublicKey(String s) {
        PublicKey publicKey = null;
        JSONObject jObj = DHJsonUtils.fromJson(s);
        if(jObj != null){
            String modulusKey = jObj.optString("ModulusKey");
            String exponentKey = jObj.optString("ExponentKey");

            publicKey = DHSecurityUtils.RSAUtils.getPublicKey(modulusKey, 16, exponentKey, 16);
            if(publicKey != null) DHSecurityUtils.RSAUtils.printPublicKeyInfo(publicKey);
        }
        return publicKey;
    }

    private void encryptSignin(final Context context, final int type, final String name, final String pwd, final boolean isSaveSignin, final IDHSDKCallback callback){
        //1、获取加密公钥
        final DHLoadingDialog dialog = new DHLoadingDialog(context);
        dialog.showDialog();
        HttpClient client = DHHttpUtils.get(context, DHUrl.rsaUrl(context), null, new DHHttpCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                Log.d(s);
                PublicKey publicKey = getPublicKey(s);
                if(publicKey != null){
                    if(type == TYPE_SIGNIN){
                        doSignin(context, name, pwd, isSaveSignin, publicKey, callback, dialog);
                    }
                    else if(type == TYPE_SIGNUP){
                        doSignup(context, name, pwd, isSaveSignin, publicKey, callback, dialog);
                    }
                    else{
                        dialog.dismissDialog();
                        if (callback != null) {
                            callback.onDHSDKResult(1, 1, "illegal login type");
                        }
                    }
                }
                else{
                    dialog.dismissDialog();
                    if (callback != null) {
                        callback.onDHSDKResult(1, 1, "rsa encrypt failed");
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                String errMsg = "errorNo: "+errorNo+", strMsg: "+strMsg+"Throwable:"+t;
                dialog.dismissDialog();
                if (callback != null) {
                    callback.onDHSDKResult(1, 1, "get rsa n,e failed:"+errMsg);
                }
            }
        }, 10);
        if(client instanceof DefaultHttpClient){
            this.cookieStore = ((DefaultHttpClient)client).getCookieStore();
        }
    }

    /**
     * Sends the prepared request with cookieStore and handles the reply shared by all four sign-in
     * kinds.
     */
    private void sendSigninInfo(final Context context, String url,
                               ConcurrentHashMap<String, String> params,
                               int channelId, final boolean isSaveSignin,
                               final IDHSDKCallback callback,
                               final DHLoadingDialog dialog){
        //是否存在channel_id
        if(channelId>0){
            PlatformLoader.saveChannelId(context, channelId);
        }

        DHHttpUtils.get(context, url, params, new DHHttpCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                JSONObject jobj = DHJsonUtils.fromJson(s);
                // Success needs "result" equal to 1 and a "data" string that itself parses as a
                // JSON object; the condition reassigns jobj to that inner object. Any other reply
                // passes the raw body to the callback as failure data, which carries the top-level
                // "result" that DHSigninCfg's show*Fail methods read.
                if(jobj!=null && jobj.optInt("result") == 1
                        && (jobj = DHJsonUtils.fromJson(jobj.optString("data")))!=null){
                    String accountid = jobj.optString("accountid");
                    String account = jobj.optString("account");
                    String loginType = jobj.optString("logintype");
                    String timestamp = jobj.optString("timestamp");
                    String token = jobj.optString("token");
                    String sign = jobj.optString("sign");
                    String accountview = jobj.optString("accountview");
                    // Saving history also sets sign-in type 6, which DHPlatform2esoul.login checks
                    // so it can offer this account next time; guest sign-in passes false and is
                    // never stored.
                    if(isSaveSignin){
                        DHSigninDBHelper.getInstance(context).add(context, accountid, account, token, accountview);
                        PlatformLoader.saveSigninType(context, 6);
                    }

                    DHPlatformLoginResult result = initLoginEntity(accountid, account, loginType, token, sign, timestamp, accountview);

                    // The callback receives the login result as JSON, and the security hint
                    // request starts only after the callback returns.
                    if (callback != null) {
                        callback.onDHSDKResult(1, 0, DHJsonUtils.toJson(result));
                    }

                    showSecurityHint(context, accountid, account, token);
                }
                else{
                    if (callback != null) {
                        callback.onDHSDKResult(1, 1, s);
                    }
                }
                // The dismiss comes after both branches, so the dialog closes whether or not the
                // reply was a success.
                dialog.dismissDialog();
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                String errMsg = "errorNo: "+errorNo+", strMsg: "+strMsg+"Throwable:"+t;
                // Network failures also show a connection-failed message, while a server-side
                // rejection only reaches the callback.
                DHUIHelper.showConnectionFailed(context, strMsg);
                dialog.dismissDialog();
                if (callback != null) {
                    callback.onDHSDKResult(1, 1, "login check failed:"+errMsg);
                }
            }
        }, cookieStore);
    }

    /**
     * Logs the event and starts the key fetch; the real request is sent from doSignin once the key
     * arrives.
     */
    public void signin(Context context, String name, String pwd, boolean isSaveSignin, final IDHSDKCallback callback){
        DHLogAgent.getInstance().onEvent(context, "Event_Login", "LoginType_Common");
        encryptSignin(context, TYPE_SIGNIN, name, pwd, isSaveSignin, callback);
    }

    /**
     * Sends "checklogin" with the name and the password as the hex of RSA(MD5(password)), so the
     * plain password is never a parameter. appId and channelId read as 0 when missing from the
     * config bundle.
     */
    private void doSignin(final Context context, String accountStr, String passwordStr, boolean isSaveSignin, PublicKey publicKey, final IDHSDKCallback callback, final DHLoadingDialog dialog){
        Bundle bundle = DHFramework.getInstance().getConf(context).DATA;
        int appId = bundle.getInt("dh_appId");
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        params.put("type", "checklogin");
        params.put("username", accountStr);
        String md5 = DHSecurityUtils.getMd5(passwordStr);
        byte[] encrypted = DHSecurityUtils.RSAUtils.encryptDataWithPadding(DHTextUtils.stringToByte(md5), publicKey);
        // Null from encryption stops here: onEncryptFailed closes the dialog and reports failure,
        // and no request is sent.
        if(encrypted == null){
            onEncryptFailed(callback, dialog);
            return;
        }
        params.put("userpwd", DHTextUtils.byteToHexString(encrypted));
        params.put("appid", ""+appId);
        params.put("referrer_url", "");
        int channelId = bundle.getInt("dh_channelId");
        sendSigninInfo(context, DHUrl.signinUrl(context), params, channelId, isSaveSignin, callback, dialog);
    }

    private void onEncryptFailed(IDHSDKCallback callback, DHLoadingDialog dialog){
        dialog.dismissDialog();
        if (callback != null) {
            callback.onDHSDKResult(1, 1, "rsa encrypt failed");
        }
    }

    /**
     * Always passes isSaveSignin as true, so a newly registered account is stored as history when
     * registration succeeds.
     */
    public void signup(Activity context, String name, String pwd, final IDHSDKCallback callback){
        DHLogAgent.getInstance().onEvent(context, "Event_Login", "LoginType_Reg");
        encryptSignin(context, TYPE_SIGNUP, name, pwd, true, callback);
    }

    private void doSignup(final Context context, String accountStr, String passwordStr, boolean isSaveSignin, PublicKey publicKey, final IDHSDKCallback callback, final DHLoadingDialog dialog){
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        params.put("action", "regaccount");
        params.put("accountName", accountStr);
        String md5 = DHSecurityUtils.getMd5(passwordStr);
        byte[] encrypted = DHSecurityUtils.RSAUtils.encryptDataWithPadding(DHTextUtils.stringToByte(md5), publicKey);
        if(encrypted == null){
            onEncryptFailed(callback, dialog);
            return;
        }
        // md5 now holds the encrypted hex, and this one value fills both password fields, so the
        // two always match in the request.
        md5 = DHTextUtils.byteToHexString(encrypted);
        params.put("accountPwd", md5);
        params.put("accountPwdcheck", md5);
        Bundle bundle = DHFramework.getInstance().getConf(context).DATA;
        int appId = bundle.getInt("dh_appId");
        // Bundle.get with String.valueOf accepts a code of any stored type, so a number 1234
        // becomes "1234"; a missing key sends an empty code.
        String regCode = bundle.containsKey("dh_regCode") ? String.valueOf(bundle.get("dh_regCode")) : "";
        params.put("appid", ""+appId);
        params.put("inviteCode", regCode);
        params.put("mobileInfo", DHDeviceUtils.getDeviceMD5(context));
        int channelId = bundle.getInt("dh_channelId");
        sendSigninInfo(context, DHUrl.signupUrl(context), params, channelId, isSaveSignin, callback, dialog);
    }

    //游客登录
    public void quickSignin(final Context context, final IDHSDKCallback callback){
        // Guest sign-in uses the device MD5 as its identity, needs no key fetch, reads the
        // separate dh_guestChannelId and passes false so the guest is not saved to history.
        DHLogAgent.getInstance().onEvent(context, "Event_Login", "LoginType_Quick_Visitor");
        final DHLoadingDialog dialog = new DHLoadingDialog(context);
        dialog.showDialog();
        Bundle bundle = DHFramework.getInstance().getConf(context).DATA;
        int appId = bundle.getInt("dh_appId");
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        params.put("action", "mobileuserlogin");
        params.put("mobileinfo", DHDeviceUtils.getDeviceMD5(context));
        params.put("appid", ""+appId);
        int channelId = bundle.getInt("dh_guestChannelId");
        sendSigninInfo(context, DHUrl.quickSigninUrl(context), params, channelId, false, callback, dialog);
    }

    //历史登录
    public void historySignin(final Context context, String uid, String uname, String token, final IDHSDKCallback callback){
        // Checks a stored id and token with "checktoken". Passing true writes the account to
        // history again and keeps sign-in type 6 after success. The request carries whatever
        // cookieStore the last key fetch left.
        DHLogAgent.getInstance().onEvent(context, "Event_Login", "LoginType_Quick_History");
        final DHLoadingDialog dialog = new DHLoadingDialog(context);
        dialog.showDialog();
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        params.put("action", "checktoken");
        Bundle bundle = DHFramework.getInstance().getConf(context).DATA;
        int appId = bundle.getInt("dh_appId");
        params.put("appid", ""+appId);
        params.put("userid", uid);
        params.put("token", token);
        params.put("username", uname);
        int channelId = bundle.getInt("dh_channelId");
        sendSigninInfo(context, DHUrl.historySigninUrl(context), params, channelId, true, callback, dialog);
    }

    /**
     * Posts the user's id and token and shows a toast only when the reply has result 1. No failure
     * handler is set, so a failed request shows nothing, and the sign-in outcome has already been
     * reported by then.
     */
    public void showSecurityHint(final Context context, String uid, String uname, String token){
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        params.put("action", "viewsdksafe");
        int appId = DHFramework.getInstance().getConf(context).DATA.getInt("dh_appId");
        params.put("appid", ""+appId);
        params.put("userid", uid);
        params.put("token", token);
        params.put("username", uname);
        DHHttpUtils.post(context, DHUrl.securityHintUrl(context), params, new DHHttpCallBack<String>() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                Log.d(t);
                JSONObject jobj = DHJsonUtils.fromJson(t);
                if(jobj!=null && jobj.optInt("result") == 1) {
                    DHUIHelper.ShowToast(context, DHResourceUtils.getString("dh_err_signin_security_hint", context));
                }
            }
        });
    }
}
