/*
 * Gives the game one eagerly made singleton that starts the platform, the event log and sharing in
 * a fixed order and forwards the activity's lifecycle. Lifecycle calls reach only the platform,
 * while activity results go to both the platform and sharing. The platform, share and log objects
 * are their own singletons; this class keeps only the DHAnalysis instance.
 */
package com.dh;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.dh.callback.IDHSDKCallback;
import com.dh.log.DHLogAgent;
import com.dh.platform.DHPlatform;
import com.dh.share.DHShare;

import java.util.Map;

/**
 * The game's one entry to the SDK: starts the platform, share and event log, and passes on the
 * activity's lifecycle.
 */
public class DHSDKHelper {
    /**
     * Built when the class loads, so getInstance never returns null and needs no lock.
     */
    private static DHSDKHelper instance = new DHSDKHelper();
    private final DHAnalysis analysis = new DHAnalysis();

    private DHSDKHelper() {
    }

    public static DHSDKHelper getInstance() {
        return instance;
    }

    /**
     * The platform loads its channel first, so the log gets the SDK's version (the platform's
     * plugin version) and the channel's.
     */
    public void init(Activity activity, IDHSDKCallback callback) {
        DHPlatform platform = DHPlatform.getInstance();
        platform.init(activity, callback);
        DHLogAgent.getInstance().initLog(activity, String.valueOf(platform.pluginVersion()),
                platform.sdkVersion());
        // Sharing starts last and gets the same callback, so its results reach the game's one
        // handler too.
        DHShare.getInstance().init(activity, callback);
    }

    public DHPlatform getPlatform() {
        return DHPlatform.getInstance();
    }

    public DHShare getShare() {
        return DHShare.getInstance();
    }

    public DHAnalysis getAnalysis() {
        return analysis;
    }

    public void onCreate(Activity activity) {
        DHPlatform.getInstance().onCreate(activity);
    }

    public void onStart(Activity activity) {
        DHPlatform.getInstance().onStart(activity);
    }

    public void onResume(Activity activity) {
        DHPlatform.getInstance().onResume(activity);
    }

    public void onPause(Activity activity) {
        DHPlatform.getInstance().onPause(activity);
    }

    public void onStop(Activity activity) {
        DHPlatform.getInstance().onStop(activity);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        DHPlatform.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        // Both receive every result, in this order, with no filtering by request code here.
        DHShare.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    /** Game events, reported to the event log with their values as JSON. */
    public static class DHAnalysis {
        public void trackEvent(Activity activity, String eventName, Map<String, Object> values) {
            DHLogAgent.getInstance().onEvent(activity, eventName, "", JSON.toJSONString(values));
        }
    }
}
