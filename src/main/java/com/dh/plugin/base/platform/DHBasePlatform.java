/*
 * Lists every platform call the game can make, from setup, login, pay and SKU queries through
 * activity lifecycle, floating-button and activity-result hooks. Each method is an empty default,
 * so a channel overrides only what it handles and the rest are safe no-ops. The value getters
 * return null, "0" or 0f until overridden, so callers must handle those defaults.
 */
package com.dh.plugin.base.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dh.callback.IDHSDKCallback;

import java.util.ArrayList;

/**
 * Base of the platform and of each channel: every call the game makes, doing nothing unless a
 * channel overrides it.
 */
public abstract class DHBasePlatform {

    public void initApplication(Application application) {
    }

    public void init(Activity activity, IDHSDKCallback dhsdkCallback) {
    }

    public void login(Activity activity, IDHSDKCallback dhsdkCallback) {
    }

    public void logout(Activity activity, IDHSDKCallback dhsdkCallback) {
    }

    public void exit(Activity activity, IDHSDKCallback dhsdkCallback) {
    }

    public void pay(Activity activity, String payInfo, IDHSDKCallback dhsdkCallback) {
    }

    /**
     * The base never answers, so a channel that doesn't override this never calls callback.
     */
    public void querySkus(Activity activity, ArrayList<String> skus, IDHSDKCallback callback) {
    }

    public void setGameUserInfo(Activity activity, String type, String gameUserInfo) {
    }

    public void onCreate(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void showFloat(Activity activity) {
    }

    public void hideFloat(Activity activity) {
    }

    /**
     * Returns null unless a channel overrides it.
     */
    public Activity getActivity() {
        return null;
    }

    /**
     * Returns null unless overridden, so callers must check it before reporting a result.
     */
    public IDHSDKCallback getDHSDKCallback() {
        return null;
    }

    public String sdkVersion() {
        return "0";
    }

    public float pluginVersion() {
        return 0f;
    }
}
