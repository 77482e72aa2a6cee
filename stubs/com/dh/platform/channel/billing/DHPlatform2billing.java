/*
 * Stand-in for a store billing service, the pay channel of pay types 1 and 2 (ChannelTypes), which
 * is not part of this project. It pays nothing: every pay answers unpaid and querySkus answers no
 * products, unless a test itself calls setPaid(true). Pay answers on the main looper after the call
 * returns, as a store's answer does.
 */
package com.dh.platform.channel.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.dh.callback.IDHSDKCallback;
import com.dh.logsdk.log.Log;
import com.dh.platform.IDHPlatformUnion;
import com.dh.platform.entities.DHPlatformPayInfo;

import java.util.ArrayList;

public class DHPlatform2billing extends IDHPlatformUnion {
    private static DHPlatform2billing mDHPlatform2billing = new DHPlatform2billing();
    private static boolean paid = false;

    private DHPlatform2billing() {
    }

    public static DHPlatform2billing getInstance() {
        return mDHPlatform2billing;
    }

    /** Only a test's own call makes the next pays answer paid. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    @Override
    public String sdkVersion() {
        return "1.0";
    }

    @Override
    public void pay(Activity activity, final DHPlatformPayInfo payInfo, final IDHSDKCallback dhsdkCallback) {
        Log.d("billing pay: " + payInfo.getProId());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    dhsdkCallback.onDHSDKResult(2, 0, "paid " + payInfo.getProId());
                } else {
                    dhsdkCallback.onDHSDKResult(2, 1, "unpaid " + payInfo.getProId() + ": no store billing here");
                }
            }
        });
    }

    /** DHPlatform2dh.exit reaches the last pay channel used. */
    @Override
    public void exit(Activity activity, IDHSDKCallback dhsdkCallback) {
        dhsdkCallback.onDHSDKResult(3, 0, "exit game");
    }

    @Override
    public void querySkus(Activity activity, ArrayList<String> skus, IDHSDKCallback callback) {
        callback.onDHSDKResult(20, 1, "no store billing here: " + skus);
    }
}
