/*
 * Base for the channel implementations that DHPlatform loads and calls; pay is abstract, while the
 * other hooks declared here do nothing by default.
 */
package com.dh.platform;

import android.app.Activity;

import com.dh.callback.IDHSDKCallback;
import com.dh.platform.entities.DHPlatformGameUserInfo;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.plugin.base.platform.DHBasePlatform;

public abstract class IDHPlatformUnion extends DHBasePlatform {
	public void initPay(Activity activity, IDHSDKCallback dhsdkCallback) {
	}

	public void initLogin(Activity activity, IDHSDKCallback dhsdkCallback) {
	}

	public void setGameUserInfo(Activity activity, String type, DHPlatformGameUserInfo gameUserInfo) {
	}

	/**
	 * Receives pay info that DHPlatform.pay has already checked for uid, product id and price.
	 */
	public abstract void pay(Activity activity, DHPlatformPayInfo payInfo,
			IDHSDKCallback dhsdkCallback);
}
