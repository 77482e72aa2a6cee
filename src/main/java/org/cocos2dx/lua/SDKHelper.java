/*
 * Bridges the game activity and the DHSDKHelper SDK. It forwards activity lifecycle events, starts
 * login and payment, sends analytics and share requests, and receives every result in one
 * callback. Login results are collected in the static info and infoParam maps, which getLoginInfo
 * serialises to JSON. Lua is notified through callLuaFunctionWithString(3001, ...). eventValue is
 * one shared map that payment fills and the payment callback sends later. getInstance must be
 * called first, since it creates the maps the other methods use.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.dh.DHSDKHelper;
import com.dh.callback.IDHSDKCallback;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.xy.util.JsonHelper;

public class SDKHelper {

	private static  SDKHelper sdkHelper = null;
	/**
	 * Top-level login result; getLoginInfo adds app_id and serialises it.
	 */
	private static HashMap<Object,Object> info = null;
	/**
	 * Account fields from a successful login, stored in info as a nested JSON string under param.
	 */
	private static HashMap<Object,Object> infoParam = null;

	/**
	 * Reused event payload; any clear between payment and its callback changes what the pay event
	 * carries.
	 */
	private static Map<String, Object> eventValue = null;

	private static String UUID = "";
	protected static boolean doSdkAntiAddiction = false;

	/**
	 * Last successful result data for request code 21, returned by getUniqueValue.
	 */
	private static String msgStr = "";

	public static SDKHelper getInstance()
	{
		// The maps and UUID are created together with the first instance, so every call through
		// the returned instance finds them allocated.
		if(sdkHelper == null)
		{
			sdkHelper = new SDKHelper();
			info = new HashMap<Object,Object>();
			infoParam = new HashMap<Object,Object>();
			eventValue = new HashMap<String, Object>();
			UUID = "";
		}
		return sdkHelper;
	}

	//初始化SDK
	public void init(AppActivity appActivity)
	{
		// init runs before onCreate, and the same sdkCallback receives all later SDK results.
		DHSDKHelper.getInstance().init( appActivity, this.sdkCallback );
		DHSDKHelper.getInstance().onCreate(appActivity);
	}

	//打开登陆界面
	public void openLogin()
	{
		// Old login data is dropped first so Lua does not read a stale token while the new login
		// is pending.
		info.clear();
		infoParam.clear();
		UUID = "";
		// Login starts one second later through a Handler bound to the calling thread's looper, so
		// this must be called on a thread that has one.
		new Handler().postDelayed(new Runnable(){
			public void run(){
				DHSDKHelper.getInstance().getPlatform().login( AppActivity.instance, sdkCallback);

			}
			}, 1000);

		AppActivity.instance.runOnUiThread(new Runnable() {

			@Override
			public void run()
			{

			}
		});
	}
	//恢复activity
	private void resumeActivity()
	{
		AppActivity.instance.onResume();
	}
	// 退出登录
	public void openLogout()
	{
		// Only local state is cleared; no SDK logout call is made here.
		info.clear();
		infoParam.clear();
		UUID = "";

	}

	//打开页面设置账号
	public void openBindAccount()
	{
		info.clear();
		infoParam.clear();

		UUID = "";
		// Lua is told to refresh right after the data was cleared, so it reads an empty login
		// state.
		AppActivity.instance.callLuaFunctionWithString(3001,"LoginDataRefesh" );
	}

	//检查手机号是否绑定
	public void checkMobileIsBind()
	{

	}

	//判断是否游客模式
	public boolean isTourist(){

		return false;
	}

	public String getUniqueValue()
	{
		return msgStr;
	}
	public String getLoginInfo()
	{
		// SDK 平台的应用 ID
		info.put("app_id", 0);

		// After a successful login the JSON also holds login, token and param alongside app_id 0.
		return JSON.toJSONString(info);
	}

	//充值
	public void payment(final Message message)
	{
		// message.obj must be the order as a JSON string; uid and uname are both filled from
		// sdkUserId.
		final String info = (String)message.obj;
		final String userId = JsonHelper.getValueFromJson("sdkUserId", info);
		final String areaID = JsonHelper.getValueFromJson("areaId", info);
		final String roleId = JsonHelper.getValueFromJson("roleId", info);
		final String price = JsonHelper.getValueFromJson("price", info);
		final String proName = JsonHelper.getValueFromJson("proName", info);
		final String proId = JsonHelper.getValueFromJson("proId", info);
		final String memo = JsonHelper.getValueFromJson("memo", info);
		JsonHelper.getValueFromJson("orderId", info);
		final String roleLevel =JsonHelper.getValueFromJson("roleVipLevel", info);
		JsonHelper.getValueFromJson("roleName", info);
		JsonHelper.getValueFromJson("serverName", info);

		AppActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Quantity and rate are fixed at 1, so price is the whole order total.
				HashMap<String, String> payInfo = new HashMap<String, String>(11);
				payInfo.put("uid", userId); // 游戏帐号
				payInfo.put("roleId", roleId); // 角色Id
				payInfo.put("proId", proId); // 商品编号
				payInfo.put("proNum", "1"); // 购买数量
				payInfo.put("price", price); // 商品总金额
				payInfo.put("roleLevel", roleLevel);
				payInfo.put("uname", userId);
				payInfo.put("areaId", areaID);//区组Id
				payInfo.put("proName", proName); //商品名称
				payInfo.put("rate", "1"); //充值比率
				payInfo.put("memo", memo); //透传参数

				String payInfoStr = JSON.toJSONString(payInfo);
				//执行充值操作
				DHSDKHelper.getInstance().getPlatform().pay( AppActivity.instance,payInfoStr ,sdkCallback);
				eventValue.clear();
				// If price is not a valid decimal the revenue entry is left out but the other
				// fields are still recorded for the pay event sent on request code 2.
				try {
					eventValue.put("revenue", new BigDecimal(price));//游戏币总价值
				} catch (NumberFormatException e) {
				}
				eventValue.put("contentType", proName);//点开商品的种类，例如配饰
				eventValue.put("contentId", proId);//具体点开的是哪个，编号
				eventValue.put("currency", "USD");//货币类型ISO 4217 货币单位
			}
		});
	}

	// 获取UUID的方法
	public String getUUID()
	{
		return UUID;
	}


	// 数据统计的用户信息
	public void submitExtendData(final Message message)
	{
		try {
			// Any exception, such as a failed cast or number parse, is swallowed below and ends
			// the branch early.
			final String info = (String)message.obj;

			// submitType picks the branch; an unknown type does nothing.
			String submitType = JsonHelper.getValueFromJson("submitType", info);
			if("Account".equals(submitType)) {
				JsonHelper.getValueFromJson("roleId", info);
				JsonHelper.getValueFromJson("roleName", info);
				final String roleLevel = JsonHelper.getValueFromJson("roleLevel", info);
				JsonHelper.getValueFromJson("zoneId", info);
				JsonHelper.getValueFromJson("zoneName", info);
				JsonHelper.getValueFromJson("balance", info);
				JsonHelper.getValueFromJson("partyName", info);
				//VIP
				JsonHelper.getValueFromJson("roleVipLevel", info);
				AppActivity.instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
				JsonHelper.getValueFromJson("acAccount", info);
				Integer.parseInt(roleLevel);

			}
			else if("PayRequest".equals(submitType)) {
				JsonHelper.getValueFromJson("orderId", info);
				JsonHelper.getValueFromJson("iapId", info);
				final String currencyAmount = JsonHelper.getValueFromJson("currencyAmount", info);
				JsonHelper.getValueFromJson("currencyType", info);
				final String virtualCurrencyAmount = JsonHelper.getValueFromJson("virtualCurrencyAmount", info);
				Integer.parseInt(currencyAmount);
				Integer.parseInt(virtualCurrencyAmount);
			}
			else if("appFlyerKey".equals(submitType)) {
				// 按角色等级上报事件
				final String roleLevel = JsonHelper.getValueFromJson("roleLevel", info);
				// Only levels 2, 7 and 15 send an event, each with an empty payload; level 7 is
				// reported as tutorialcompletion.
				if(roleLevel.equals("2")) {
					eventValue.clear();
					DHSDKHelper.getInstance().getAnalysis().trackEvent(AppActivity.instance, "level2", eventValue);
				}
				else if(roleLevel.equals("7")) {
					eventValue.clear();
					DHSDKHelper.getInstance().getAnalysis().trackEvent(AppActivity.instance, "tutorialcompletion", eventValue);
				}
				else if(roleLevel.equals("15")) {
					eventValue.clear();
					DHSDKHelper.getInstance().getAnalysis().trackEvent(AppActivity.instance, "level15", eventValue);
				}
			}
			else if("facebookLikeKey".equals(submitType)) {
				DHSDKHelper.getInstance().getShare().like(AppActivity.instance, "https://www.facebook.com/ExampleGamePage/", 2, sdkCallback);
			}
			else if("facebookShare".equals(submitType)) {
				// Lua keys url, title, imgUrl and desc are renamed to the keys the share call
				// takes.
				HashMap<String, String> link = new HashMap<String, String>();
				String contentURL = JsonHelper.getValueFromJson("url", info);
				String contentTitle = JsonHelper.getValueFromJson("title", info);
				String imageURL = JsonHelper.getValueFromJson("imgUrl", info);
				String contentDescription = JsonHelper.getValueFromJson("desc", info);
				link.put("contentURL", contentURL);
				link.put("contentTitle", contentTitle);
				link.put("imageURL", imageURL);
				link.put("contentDescription", contentDescription);
				DHSDKHelper.getInstance().getShare().shareLinks(AppActivity.instance, link, sdkCallback);
			}
			else if("facebookInvite".equals(submitType)) {
				HashMap<String, String> invite = new HashMap<String, String>();
				String inviteTitle = JsonHelper.getValueFromJson("title", info);
				String inviteMsg = JsonHelper.getValueFromJson("msg", info);
				invite.put("title", inviteTitle);
				invite.put("msg", inviteMsg);
				DHSDKHelper.getInstance().getShare().gameInvite(AppActivity.instance, invite, sdkCallback);
			}
			else if("PayConfirm".equals(submitType)) {
				JsonHelper.getValueFromJson("orderId", info);
			}
			else if("Purchase".equals(submitType)) {
				JsonHelper.getValueFromJson("item", info);
				final String itemNumber = JsonHelper.getValueFromJson("itemNumber", info);
				final String itemPrice = JsonHelper.getValueFromJson("itemPrice", info);
				Integer.parseInt(itemPrice);
				Integer.parseInt(itemNumber);
			}
			else if("Use".equals(submitType)) {
				JsonHelper.getValueFromJson("item", info);
				final String itemNumber = JsonHelper.getValueFromJson("itemNumber", info);
				Integer.parseInt(itemNumber);
			}
			else if("Reward".equals(submitType)) {
				final String virtualCurrencyAmount = JsonHelper.getValueFromJson("virtualCurrencyAmount", info);
				JsonHelper.getValueFromJson("rewardReason", info);
				Integer.parseInt(virtualCurrencyAmount);
			}
			else if("MissionOnBegin".equals(submitType)) {
				JsonHelper.getValueFromJson("missionId", info);
			}
			else if("MissionOnCompleted".equals(submitType)) {
				JsonHelper.getValueFromJson("missionId", info);
			}
			else if("MissionOnFailed".equals(submitType)) {
				JsonHelper.getValueFromJson("missionId", info);
				JsonHelper.getValueFromJson("missionFailedCause", info);
			}
			else if("CreateChar".equals(submitType)) {

			}
			else if("Other".equals(submitType)) {
				JsonHelper.getValueFromJson("eventId", info);
				if(JsonHelper.parseJSON2Map(info) == null)
					return;
			}

		}catch(Exception e)
		{
		}
	}
	// 防沉迷的查询
	public void openAntiAddictionQuery(String sdkUserID)
	{
	}


	/**
	 * Single handler for every SDK result; requestCode selects the operation and resultCode 0
	 * means success.
	 */
	private class DHSDKCallback implements IDHSDKCallback {

		@Override
		public void onDHSDKResult(int requestCode, int resultCode, String resultData) {
			switch (requestCode) {
				case 1: // 登录
					if (resultCode == 0) {
						String account = JsonHelper.getValueFromJson("account", resultData);
						String logintype = JsonHelper.getValueFromJson("logintype", resultData);
						String token = JsonHelper.getValueFromJson("token", resultData);
						String accountid = JsonHelper.getValueFromJson("accountid", resultData);
						String guestid = JsonHelper.getValueFromJson("guestid", resultData);
						String mobileinfo = JsonHelper.getValueFromJson("mobileinfo", resultData);

						// The token and account fields are stored before Lua is told to refresh,
						// so getLoginInfo already returns them.
						info.put("login", "success");
						info.put("token", token);


						infoParam.put("account", account);
						infoParam.put("accountid", accountid);
						infoParam.put("guestid", guestid);
						infoParam.put("mobileinfo", mobileinfo);
						infoParam.put("logintype", logintype);

						String param = JSON.toJSONString(infoParam);
						info.put("param", param);
						AppActivity.instance.callLuaFunctionWithString(3001,"LoginDataRefesh" );//登陆


						//事件追踪------------------------------

						eventValue.clear();
						eventValue.put("uname", account);//玩家帐号
						eventValue.put("uid", accountid);//玩家ID
						DHSDKHelper.getInstance().getAnalysis().trackEvent(AppActivity.instance, "login", eventValue);
					} else {
						// A failed login triggers an SDK logout.
						DHSDKHelper.getInstance().getPlatform().logout( AppActivity.instance,sdkCallback);
					}
					break;
				case 2: // 支付
					if (resultCode == 0) {
						// Sends whatever payment last put into eventValue.
						DHSDKHelper.getInstance().getAnalysis().trackEvent(AppActivity.instance, "pay", eventValue);
					}
					break;
				case 4://切换账号回调
					// Account switch clears state and restarts login, then notifies Lua, which at
					// that point reads cleared login data.
					SDKHelper.this.openLogin();
					AppActivity.instance.callLuaFunctionWithString(3001,"LoginDataRefesh" );
					break;
				case 6: // 激励视频
					if (resultCode == 0)
					{
						AppActivity.instance.callLuaFunctionWithString(3001,"VideoFinish" );
					}
					break;
				//插屏广告关闭后回调
				case 19:
					// Sends VideoFinish whatever the resultCode.
					AppActivity.instance.callLuaFunctionWithString(3001,"VideoFinish" );
					break;
				//联运SDK返回信息
				case 21:
					if (resultCode == 0)
					{
						// Stored before notifying Lua so getUniqueValue returns the new data.
						msgStr = resultData;
						AppActivity.instance.callLuaFunctionWithString(3001,"VideoFinish" );
					}
					break;
				default:
					break;

			}
		}
	}
	/**
	 * DHSDKCallback is a non-static inner class, so this instance is bound to the singleton and
	 * can call openLogin on it.
	 */
	private DHSDKCallback sdkCallback = new DHSDKCallback ();

	// 选择退出方式
	public void doSdkQuit(AppActivity appActivity)
	{
	}

	public void onDestroy(AppActivity appActivity)
	{

	}

	/**
	 * onStart, onPause, onStop, onResume and onActivityResult pass straight to the SDK; the other
	 * lifecycle hooks here do nothing.
	 */
	public void onStart(AppActivity appActivity)
	{
		DHSDKHelper.getInstance().onStart(appActivity);
	}

	public void onPause(AppActivity appActivity){
		DHSDKHelper.getInstance().onPause( appActivity);
	}

	public void onStop(AppActivity appActivity)
	{
		DHSDKHelper.getInstance().onStop(appActivity );
	}

	public void onNewIntent(Intent intent)
	{
	}

	public void onActivityResult(AppActivity appActivity, int requestCode,
								 int resultCode,  Intent data){
		DHSDKHelper.getInstance().onActivityResult(appActivity, requestCode, resultCode, data);
	}

	public void onRestart(AppActivity appActivity)
	{

	}

	public void onResume(AppActivity appActivity)
	{
		DHSDKHelper.getInstance().onResume(appActivity);
	}




}
