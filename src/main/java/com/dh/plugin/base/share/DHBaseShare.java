/*
 * Lists every share call the game can make, each with an empty default, so a subclass overrides
 * only what it supports. Versions default to "0" and 0f.
 */
package com.dh.plugin.base.share;

import android.app.Activity;
import android.content.Intent;

import com.dh.callback.IDHSDKCallback;

import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * Base of the share facade: every share call the game makes, doing nothing unless overridden.
 */
public abstract class DHBaseShare {

    public String sdkVersion() {
        return "0";
    }

    public float pluginVersion() {
        return 0f;
    }

    public void init(Activity activity, IDHSDKCallback dhsdkCallback) {
    }

    public void exit(Activity activity, IDHSDKCallback dhsdkCallback) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * The base never calls callback, so with no override the game gets no answer.
     */
    public void shareLinks(Activity activity, HashMap<String, String> data, IDHSDKCallback callback) {
    }

    public void sharePhoto(Activity activity, HashMap<String, Object> data, IDHSDKCallback callback) {
    }

    public void shareVideo(Activity activity, HashMap<String, String> data, IDHSDKCallback callback) {
    }

    /**
     * An IdentityHashMap compares keys by reference, so the same key text can appear more than
     * once as distinct String objects.
     */
    public void shareMultiMedia(Activity activity, IdentityHashMap<String, String> data, IDHSDKCallback callback) {
    }

    /**
     * Takes view as Object, so a caller can pass any widget type.
     */
    public void like(Object view, String objectId, int objectType, IDHSDKCallback callback) {
    }

    public void gameInvite(Activity activity, HashMap<String, String> data, IDHSDKCallback callback) {
    }

    public void onDestroy(Activity activity) {
    }
}
