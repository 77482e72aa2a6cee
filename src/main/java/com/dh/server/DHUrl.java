/*
 * Builds every server address by appending a fixed path to the base address read from the
 * framework configuration. The configuration is read again on each call, so nothing is cached
 * here.
 */
package com.dh.server;

import android.content.Context;

import com.dh.framework.DHFramework;

/**
 * Every server address, built from the base address in manifest meta-data "dh_serverUrl".
 */
public class DHUrl {

    private static String url(Context context, String path) {
        // Paths start with '/', so a base ending in '/' produces a doubled slash. Example: base B
        // gives B + "/account/signin" for signinUrl.
        return DHFramework.getInstance().getConf(context).DATA.getString("dh_serverUrl", "") + path;
    }

    public static String logUrl(Context context) {
        return url(context, "/log");
    }

    public static String rsaUrl(Context context) {
        return url(context, "/account/rsa");
    }

    public static String signinUrl(Context context) {
        return url(context, "/account/signin");
    }

    public static String signupUrl(Context context) {
        return url(context, "/account/signup");
    }

    public static String quickSigninUrl(Context context) {
        return url(context, "/account/guest");
    }

    public static String historySigninUrl(Context context) {
        return url(context, "/account/history");
    }

    public static String securityHintUrl(Context context) {
        return url(context, "/account/safe");
    }

    public static String appCfgUrl(Context context) {
        return url(context, "/config/app");
    }

    public static String payTypeUrl(Context context) {
        return url(context, "/config/paytype");
    }

    public static String userCenterUrl(Context context) {
        return url(context, "/web/usercenter");
    }

    public static String forgotPwdUrl(Context context) {
        return url(context, "/web/forgotpwd");
    }

    public static String termsUrl(Context context) {
        return url(context, "/web/terms");
    }
}
