/*
 * Routes the game's SDK calls to a channel-specific IDHPlatformUnion chosen at run time. Every
 * entry point first calls checkReady. It requires an initialized framework config with a
 * "dh_channelName", loads the channel implementation through PlatformLoader, and accepts it only
 * if its class name contains the channel string; when this fails, a caller that passed a callback
 * gets resultCode 1. Calls that touch the UI are posted to the activity's UI thread, and login and
 * pay wrap the channel callback so that failures are logged through DHLogAgent. init also starts
 * DHTransService and a shared transaction thread pool, and exit shuts them down.
 */
package com.dh.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.DHFramework;
import com.dh.framework.exception.DHException;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.log.DHLogAgent;
import com.dh.logsdk.log.Log;
import com.dh.platform.config.SdkConfig;
import com.dh.platform.entities.DHPlatformGameUserInfo;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.utils.DHTransService;
import com.dh.platform.utils.PlatformLoader;
import com.dh.plugin.base.platform.DHBasePlatform;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DHPlatform extends DHBasePlatform {
    private IDHPlatformUnion platformUnion;
    /**
     * pay refuses with "login null" unless this config reports isLogin.
     */
    private SdkConfig sdkCfg = new SdkConfig();
    private static DHPlatform instance = new DHPlatform();
    /**
     * Static and shared with exit: while it is true, init does not start the service and pool
     * again; exit clears it.
     */
    private static boolean isStartConsume = false;
    /**
     * Created in init and shut down by exit; between those two calls, executeTransThread submits
     * tasks to it.
     */
    private static ExecutorService transThreadPool = null;  //交易线程池
    private DHPlatform() {
    }

    public static DHPlatform getInstance() {
        return instance;
    }

    public SdkConfig getSDKCfg() {
        return sdkCfg;
    }

    @Override
    public void initApplication(Application context) {
        if (checkReady(context, 0, null)) {
            platformUnion.initApplication(context);
        }
    }

    @Override
    public void setGameUserInfo(final Activity activity, final String type, String gameUserInfo) {
        Log.d("gameUserInfo: " + gameUserInfo);
        if (checkReady(activity, 0, null)) {
            final DHPlatformGameUserInfo dhPlatformGameUserInfo = DHJsonUtils.fromJson(gameUserInfo, DHPlatformGameUserInfo.class);
            if (dhPlatformGameUserInfo == null)
                Log.e("gameUserInfo不能为空");
            else {
                platformUnion.setGameUserInfo(activity, type, dhPlatformGameUserInfo);
            }
        }
    }

    @Override
    public void init(final Activity activity, final IDHSDKCallback callback) {
        if (checkReady(activity, 0, callback)) {

            Log.d("isStartConsume:" + isStartConsume);

            if (!isStartConsume) {
                // A cached pool reuses idle threads and creates new ones as needed, so transaction
                // tasks do not wait behind each other.
                if (transThreadPool == null)
                    transThreadPool = Executors.newCachedThreadPool();
                try {
                    Intent i = new Intent(activity, DHTransService.class);
                    i.setAction("action.dh.queryandconsume");
                    activity.startService(i);
                } catch (Exception e) {
                    new DHException(e).log();
                }
                // Set even if starting the service threw, so a failed start is not tried again
                // until exit resets the flag.
                isStartConsume = true;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    platformUnion.init(activity, callback);
                }
            });
        }
    }

    /**
     * requestCode is only echoed back in the failure callback: 0 for init and lifecycle calls, 1
     * for login, 2 pay, 3 exit, 4 logout, 20 querySkus. The two failure messages separate a bad
     * config from a channel that did not load.
     */
    private boolean checkReady(Context activity, int requestCode, IDHSDKCallback callback) {
        DHFramework.DHConfig config = DHFramework.getInstance().getConf(activity);
        String channel = config.DATA.getString("dh_channelName");
        if (!isConfigValid(config, channel)) {
            if (callback != null)
                callback.onDHSDKResult(requestCode, 1, "init params fail");
        } else {
            if (!loadPlatform(channel)) {
                if (callback != null)
                    callback.onDHSDKResult(requestCode, 1, "fail to init platform");
            } else
                return true;
        }
        return false;
    }

    /**
     * A loaded union is cached and never replaced, while a null load is tried again on the next
     * call. The match is a case-sensitive substring test: channel "foo" accepts a class named
     * com.x.foo.Platform but rejects com.x.Foo.Platform, and a mismatched union stays cached, so
     * every later check fails.
     */
    private boolean loadPlatform(String channel) {
        if (platformUnion == null)
            platformUnion = PlatformLoader.load(channel);
        return (platformUnion != null && platformUnion.getClass().getName().contains(channel));
    }

    private boolean isConfigValid(DHFramework.DHConfig config, String channel) {
        return config.isInit()
                && !DHTextUtils.isEmpty(channel);
    }

    @Override
    public void login(final Activity activity, final IDHSDKCallback dhsdkCallback) {
        if (checkReady(activity, 1, dhsdkCallback)) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    platformUnion.login(activity, new IDHSDKCallback() {

                        @Override
                        public void onDHSDKResult(int requestCode, int resultCode, String data) {
                            // Only results with the login request code get special handling;
                            // anything else the channel reports is passed on unchanged.
                            if (requestCode == 1) {
                                if (resultCode != 0) {
                                    DHLogAgent.getInstance().onEvent(activity, "Event_Login", "", "fail:" + data);
                                    if (dhsdkCallback != null) {
                                        dhsdkCallback.onDHSDKResult(requestCode, resultCode, data);
                                    }
                                } else {
                                    // On success the "accountview" field is removed from the
                                    // channel's JSON before the game sees it; a body that is not
                                    // JSON becomes a failure with resultCode 1 and the raw data.
                                    JSONObject result = DHJsonUtils.fromJson(data);
                                    if (result != null) {
                                        result.remove("accountview");
                                        if (dhsdkCallback != null)
                                            dhsdkCallback.onDHSDKResult(requestCode, resultCode, result.toString());
                                    } else {
                                        if (dhsdkCallback != null)
                                            dhsdkCallback.onDHSDKResult(requestCode, 1, data);
                                    }
                                }
                            } else {
                                if (dhsdkCallback != null)
                                    dhsdkCallback.onDHSDKResult(requestCode, resultCode, data.toString());
                            }
                        }
                    });
                }
            });
        }
    }


    @Override
    public void logout(final Activity activity, final IDHSDKCallback dhsdkCallback) {
        if (checkReady(activity, 4, dhsdkCallback)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    platformUnion.logout(activity, dhsdkCallback);
                }
            });
        }
    }

    @Override
    public void querySkus(final Activity activity, final ArrayList<String> skus, final IDHSDKCallback callback) {
        // The base implementation runs before the readiness check, so it is called even when no
        // channel is available.
        super.querySkus(activity, skus, callback);
        Log.d("querySkus:" + skus);
        if (checkReady(activity, 20, callback)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    platformUnion.querySkus(activity, skus, callback);
                }
            });
        }
    }

    @Override
    public void pay(final Activity activity, String payInfo, final IDHSDKCallback dhsdkCallback) {
        Log.d("payInfo: " + payInfo);
        if (checkReady(activity, 2, dhsdkCallback)) {
            // Checked before the pay info is parsed, so a session that is not logged in gets
            // "login null" even when the pay info is valid.
            if (!sdkCfg.isLogin()) {
                dhsdkCallback.onDHSDKResult(2, 1, "login null");
            } else {
                final DHPlatformPayInfo dhPlatformPayInfo = DHJsonUtils.fromJson(payInfo, DHPlatformPayInfo.class);
                if (dhPlatformPayInfo == null)
                    dhsdkCallback.onDHSDKResult(2, 1, "fail to get pay info");
                else {
                    // A usable order needs a non-empty uid, a non-empty product id and a positive
                    // price; an order with price 0, for example, is rejected here and never
                    // reaches the channel.
                    if (DHTextUtils.isEmpty(dhPlatformPayInfo.getUid()) || DHTextUtils.isEmpty(dhPlatformPayInfo.getProId()) || dhPlatformPayInfo.getPrice() <= 0)
                        dhsdkCallback.onDHSDKResult(2, 1, "fail to get pay info");
                    else {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                platformUnion.pay(activity, dhPlatformPayInfo, new IDHSDKCallback() {
                                    @Override
                                    public void onDHSDKResult(int requestCode, int resultCode, String data) {
                                        if (dhsdkCallback != null)
                                            dhsdkCallback.onDHSDKResult(requestCode, resultCode, data);
                                        // The failure event is logged after the game's callback
                                        // has run.
                                        if (requestCode == 2 && resultCode != 0) {
                                            DHLogAgent.getInstance().onEvent(activity, "Event_Pay", "", "fail:" + data);
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void exit(final Activity activity, final IDHSDKCallback dhsdkCallback) {
        // Done before checkReady, so the service flag and pool are reset even when the channel is
        // not ready; unlike the other calls, the channel's exit runs on the caller's thread.
        isStartConsume = false;
        releaseTransThreadPool();
        Log.d("shut down trans thread pool");

        if (checkReady(activity, 3, dhsdkCallback)) {
            Log.v("exit");
            platformUnion.exit(activity, dhsdkCallback);
        }
    }

    /*
    在交易线程池中执行任务
     */
    public synchronized void executeTransThread(Runnable cmd) {
        // When the pool is null, before init or after exit, the task is dropped without notice.
        if (transThreadPool != null && !transThreadPool.isTerminated())
            transThreadPool.execute(cmd);
    }

    public synchronized void releaseTransThreadPool() {
        if (transThreadPool != null) {
            // shutdownNow interrupts running tasks and discards queued ones; setting the field to
            // null lets the next init build a new pool.
            transThreadPool.shutdownNow();
            transThreadPool = null;
        }
    }

    @Override
    public void onCreate(Activity activity) {
        // Lifecycle calls reach the channel only once it passes checkReady; they pass no callback,
        // so a failure here is silent.
        if (checkReady(activity, 0, null)) {
            Log.v("onCreate");
            platformUnion.onCreate(activity);
        }
    }

    @Override
    public void onStart(Activity activity) {
        if (checkReady(activity, 0, null)) {
            Log.v("onStart");
            platformUnion.onStart(activity);
        }
    }

    @Override
    public void onResume(Activity activity) {
        if (checkReady(activity, 0, null)) {
            Log.v("onResume");
            platformUnion.onResume(activity);
        }
    }

    @Override
    public void onPause(Activity activity) {
        if (checkReady(activity, 0, null)) {
            Log.v("onPause");
            platformUnion.onPause(activity);
        }
    }

    @Override
    public void onStop(Activity activity) {
        if (checkReady(activity, 0, null)) {
            Log.v("onStop");
            platformUnion.onStop(activity);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        if (checkReady(activity, 0, null)) {
            Log.v("onDestroy");
            platformUnion.onDestroy(activity);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (checkReady(activity, 0, null)) {
            Log.v("onActivityResult, requestCode:" + requestCode + ", resultCode" + resultCode + ", data:" + data);
            platformUnion.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public String sdkVersion() {
        // Reports "0" until a channel implementation has been loaded.
        return platformUnion != null ? platformUnion.sdkVersion() : "0";

    }

    @Override
    public float pluginVersion() {
        return 2.94f;
    }
}
