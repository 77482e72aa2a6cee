/*
 * Sends analytics events to the log server as HTTP GET requests through one process-wide instance.
 * initLog must run first with a non-empty SDK version and channel version; until then every
 * onEvent call is dropped. The onEvent overloads all lead to the form that takes an extras map.
 * While no server id is held, each event first makes an "sdkinit" request carrying device details,
 * stores the returned id in logId, and then sends the event as an "acevent" request. Once logId is
 * set, events go straight to sendEvent.
 */
package com.dh.log;

import android.content.Context;
import android.os.Bundle;

import com.dh.framework.DHFramework;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.exception.DHException;
import com.dh.framework.utils.DHDeviceUtils;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.logsdk.log.Log;
import com.dh.server.DHUrl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 日志收集处理类
 */
public class DHLogAgent {
    /**
     * Stays empty until an init response arrives with result 1 and a non-empty resultInfo; while
     * it is empty, events are routed through the init request.
     */
    private String logId = "";//日志服务器初始化后返回的id
    private String sdkVersion = "";
    private String sdkChannelVersion = "";
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static DHLogAgent instance = new DHLogAgent();

    private DHLogAgent() {
    }

    public static DHLogAgent getInstance() {
        return instance;
    }

    /**
     * Only initAndSendEvent uses this, and it reads sdkVersion and sdkChannelVersion, so the
     * request carries whatever initLog last stored.
     */
    private ConcurrentHashMap<String, String> buildInitParams(Context context) {
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>(12);
        params.put("action", "sdkinit");
        params.put("imei", DHDeviceUtils.getDeviceMD5(context));
        params.put("deviceName", DHDeviceUtils.GetBrand() + " " + DHDeviceUtils.GetPhoneModelName());
        params.put("networkType", DHDeviceUtils.GetNetTypeName(context));
        params.put("networkOperators", DHDeviceUtils.GetSimOperatorName(context));
        params.put("ratio", DHDeviceUtils.GetRatio(context));
        params.put("serial", DHDeviceUtils.GetSerial());
        params.put("systemVersion", DHDeviceUtils.GetSystemVersionRelease());

        params.put("sdkVersion", sdkVersion);
        params.put("sdkChannelVersion", sdkChannelVersion);
        params.put("packName", context.getPackageName());
        params.put("memo", "");
        return params;
    }

    public void initLog(Context context, String sdkVersion, String channelVersion) {
        Log.d("initLog");
        this.sdkVersion = sdkVersion;
        this.sdkChannelVersion = channelVersion;
    }

    public void onEvent(Context ctx, String eventName) {
        onEvent(ctx, eventName, "");
    }

    public void onEvent(Context ctx, String eventName, String eventType) {
        onEvent(ctx, eventName, eventType, "");
    }

    public void onEvent(Context ctx, String eventName, String eventType, String value) {
        onEvent(ctx, eventName, eventType, value, "", "", "");
    }

    /**
     * Wraps the three ids into an extras map; the shorter overloads pass empty strings, so the
     * request still carries the userId, areaId and roleId keys.
     */
    public void onEvent(Context ctx, String eventName, String eventType, String value, String userId, String areaId, String roleId) {
        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>(3);
        map.put("userId", userId);
        map.put("areaId", areaId);
        map.put("roleId", roleId);
        onEvent(ctx, eventName, eventType, value, map);
    }


    /**
     * Events are sent only after initLog has stored a non-empty sdkVersion and sdkChannelVersion;
     * otherwise the call just logs and returns.
     */
    public void onEvent(Context context, String eventName, String eventType, String value, ConcurrentHashMap<String, String> extras) {
        Log.d("logId:" + logId, ", eventName:" + eventName);
        if (!DHTextUtils.isEmpty(this.sdkVersion) && !DHTextUtils.isEmpty(this.sdkChannelVersion)) {
            if (DHTextUtils.isEmpty(logId))
                initAndSendEvent(context, eventName, eventType, value, extras);
            else
                sendEvent(context, eventName, eventType, value, extras);
        } else
            Log.d("log is not initial");
    }

    /**
     * Each event that arrives while logId is empty issues its own init request.
     */
    private void initAndSendEvent(final Context context, final String eventName, final String eventType, final String value, final ConcurrentHashMap<String, String> extras) {
        ConcurrentHashMap<String, String> params = buildInitParams(context);
        String url = DHUrl.logUrl(context);
        Log.d("reInitAndUpload");
        DHHttpUtils.get(context, url, params, new DHHttpCallBack() {
            @Override
            public void onSuccess(Object json) {
                onResult((String) json);
            }

            public void onResult(String s) {
                super.onSuccess(s);
                Log.d(s);
                JSONObject jObj = DHJsonUtils.fromJson(s);
                String resultInfo = "";
                if (jObj != null) {
                    int result = jObj.optInt("result");
                    // Only result == 1 counts; any other result, or a body that does not parse,
                    // leaves resultInfo empty.
                    if (result == 1) {
                        resultInfo = jObj.optString("resultInfo");
                    }
                }
                if (!DHTextUtils.isEmpty(resultInfo)) {
                    logId = resultInfo;
                }
                // Runs even when no id came back, so the event is still sent with an empty id, and
                // the next event tries init again.
                sendEvent(context, eventName, eventType, value, extras);
            }

            // Nothing here sends the pending event after a failed init request.
            @Override
            public void onFailure(Throwable error, int errorNo, String strMsg) {
                super.onFailure(error, errorNo, strMsg);
            }

        });
    }

    private void sendEvent(Context ctx, String eventName, String eventType, String value, ConcurrentHashMap<String, String> extras) {
        // gameId comes from the integer "dh_appId" in the framework config bundle; if the key is
        // missing, Bundle.getInt returns its default of 0.
        Bundle bundle = DHFramework.getInstance().getConf(ctx).DATA;
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        params.put("action", "acevent");
        params.put("id", logId);
        params.put("gameId", bundle.getInt("dh_appId") + "");
        params.put("networkType", DHDeviceUtils.GetNetTypeName(ctx));
        params.put("sdkAction", eventName);
        params.put("actionType", eventType);
        String data = value;
        // If UTF-8 encoding is unavailable, the raw value is sent as logContent.
        try {
            data = URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            new DHException(e).log();
        }

        params.put("logContent", data);
        // Extras are merged last, so a key such as "action" or "id" in extras would replace the
        // built-in value.
        if (extras != null)
            params.putAll(extras);
        String url = DHUrl.logUrl(ctx);
        sendRequest(ctx, url, params);
    }

    /**
     * The response is only logged, and a failed request is not sent again.
     */
    private void sendRequest(Context ctx, String url, ConcurrentHashMap<String, String> params) {

        DHHttpUtils.get(ctx, url, params, new DHHttpCallBack() {
            @Override
            public void onSuccess(Object json) {
                onResult((String) json);
            }

            public void onResult(String s) {
                super.onSuccess(s);
                Log.d(s);
            }

            @Override
            public void onFailure(Throwable error, int errorNo, String strMsg) {
                super.onFailure(error, errorNo, strMsg);
            }

        });
    }
}
