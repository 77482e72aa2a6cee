/*
 * Declares the calls that every share channel receives alike, each with an empty default. A
 * channel overrides only what it supports; the version defaults to "0".
 */
package com.dh.share;

import android.app.Activity;
import android.content.Intent;

import com.dh.callback.IDHSDKCallback;

import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * Base of each share channel: the calls DHShare forwards to every channel alike, doing nothing
 * unless the channel overrides them.
 */
public abstract class ShareChannelBase {

    public String sdkVersion() {
        return "0";
    }

    public void init(Activity activity, IDHSDKCallback dhsdkCallback) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * Keys are compared by reference, so repeated key text is allowed.
     */
    public void shareMultiMedia(Activity activity, IdentityHashMap<String, String> map, IDHSDKCallback callback) {
    }

    /**
     * The base never calls callback, so a channel without an override leaves the caller
     * unanswered.
     */
    public void like(Object view, String objectId, int objectType, IDHSDKCallback callback) {
    }

    public void gameInvite(Activity activity, HashMap<String, String> data, IDHSDKCallback callback) {
    }

    public void onDestroy(Activity activity) {
    }
}
