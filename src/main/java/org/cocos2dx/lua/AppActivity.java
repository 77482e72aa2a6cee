/*
 * Acts as the game's main activity, passing each lifecycle step, new intent and activity result to
 * SDKHelper. It exposes a static instance and a helper that calls Lua through the engine bridge.
 * setNotificationWithTime stores a notification in preferences and schedules an alarm broadcast to
 * MsgReceiver.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * The game's launcher: hands its lifecycle to SDKHelper, Lua calls to the engine's bridge, and
 * schedules the local notifications MsgReceiver shows.
 */
public class AppActivity extends Activity {
    /**
     * Set in onCreate so static code can reach the running activity; it is null before that.
     */
    public static AppActivity instance;

    /** Per-day "shown" marks of repeating notifications, and the visible switch. */
    public static final String NotificationStateFileName = "NotificationState";
    /** Saved notifications, one '#'-joined record under each preferencesID. */
    public static final String NotificationInfoFileName = "NotificationInfo";
    /**
     * Holds the highest preferencesID saved so far; it is only ever raised here.
     */
    public static final String NOTIFICATION_MAX_KEY = "notification_max_id";
    public static final String NOTIFICATION_VISIBLE_KEY = "notification_visible";
    private static final String NOTIFICATION_ACTION = "org.cocos2dx.lua.NOTIFICATION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        SDKHelper.getInstance().init(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SDKHelper.getInstance().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKHelper.getInstance().onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKHelper.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKHelper.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKHelper.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        // SDKHelper is told before super.onDestroy, while the activity is still intact.
        SDKHelper.getInstance().onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKHelper.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    public void callLuaFunctionWithString(int luaFunctionId, String value) {
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, value);
    }

    /**
     * Saves the notification in msg.obj for MsgReceiver.initAllNotification and sets its alarm,
     * which broadcasts it to MsgReceiver at the trigger time.
     */
    public static void setNotificationWithTime(Message msg, Context context) {
        MessageHandler.NotificationMessage n = (MessageHandler.NotificationMessage) msg.obj;
        // Joins nine fields with '#' in a fixed order, and that order is the saved record format.
        String record = n.tickerText + "#" + n.soundID + "#" + n.title + "#" + n.content + "#"
                + n.triggerTime + "#" + n.repeatTime + "#" + n.notifiID + "#" + n.isRepeatStr
                + "#" + n.preferencesID;
        SharedPreferences prefs = context.getSharedPreferences(NotificationInfoFileName, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(String.valueOf(n.preferencesID), record);
        // Example: with a saved maximum of 5, ID 3 leaves it at 5 and ID 7 raises it to 7.
        if (n.preferencesID > prefs.getInt(NOTIFICATION_MAX_KEY, 0)) {
            editor.putInt(NOTIFICATION_MAX_KEY, n.preferencesID);
        }
        // commit writes synchronously, so the record is stored before the alarm is set.
        editor.commit();

        Intent intent = new Intent(context, MsgReceiver.class);
        intent.setAction(NOTIFICATION_ACTION);
        intent.putExtra("notifiID", n.notifiID);
        intent.putExtra("tickerText", n.tickerText);
        intent.putExtra("soundID", n.soundID);
        intent.putExtra("title", n.title);
        intent.putExtra("content", n.content);
        intent.putExtra("triggerTime", n.triggerTime);
        intent.putExtra("repeatTime", n.repeatTime);
        intent.putExtra("isRepeatStr", n.isRepeatStr);
        intent.putExtra("preferencesID", n.preferencesID);
        // Using preferencesID as the request code makes a second call with the same ID match this
        // PendingIntent. FLAG_UPDATE_CURRENT then puts the new extras in it, and the new alarm
        // replaces the old one.
        PendingIntent pending = PendingIntent.getBroadcast(context, n.preferencesID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Only the exact string "true" repeats; anything else, including null, schedules a single
        // alarm.
        if ("true".equals(n.isRepeatStr)) {
            // RTC_WAKEUP takes triggerTime as wall-clock milliseconds and wakes the device.
            // Example: repeatTime 86400000 repeats once a day.
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, n.triggerTime, n.repeatTime, pending);
        } else {
            alarm.set(AlarmManager.RTC_WAKEUP, n.triggerTime, pending);
        }
    }
}
