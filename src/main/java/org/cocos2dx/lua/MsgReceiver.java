/*
 * Turns broadcasts into local notifications. On boot it replays every stored notification record
 * through AppActivity.setNotificationWithTime. On the restart action it launches AppActivity in a
 * new task. For any other action it reads the notification fields from the intent extras and
 * passes them to showNotification. showNotification posts only when notifications are enabled, the
 * app is not on top and the ID is nonzero, and a per-day key in the state preferences limits each
 * repeating notification to one post a day. onReceive must run first, because it sets myContext,
 * manager and pending, which every other instance method reads.
 */
package org.cocos2dx.lua;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.bhdmx.twbhdmx1.R;

import java.util.Iterator;
import java.util.List;

import org.xy.util.DateUtil;

public class MsgReceiver extends BroadcastReceiver {
    private NotificationManager manager;
    private PendingIntent pending;
	private Context myContext;
	public static final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";
	public static final String RESTART_ACTION = "android.intent.action.NEED_RESTART_APP";

	/**
	 * Overwritten with the context's package name on every receive; appIsTopRunning compares
	 * running processes and the top activity against it.
	 */
	private static String APP_PKG_NAME = "com.dm.cyzz.pushdh";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Kept in a field because showNotification and the pruning helpers take no context
		// parameter but need preferences and resources.
		myContext = context;
		APP_PKG_NAME = myContext.getPackageName();

		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent curIntent = new Intent(myContext, AppActivity.class);

		// Request code 0 and no flags, so every notification posted here shares the same tap
		// intent that opens AppActivity.
		pending = PendingIntent.getActivity(context, 0, curIntent, 0);
		if (intent.getAction().equals(BOOT_ACTION)) {
			initAllNotification();
		}
		else if(intent.getAction().equals(RESTART_ACTION)){
			curIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			myContext.startActivity(curIntent);
		}
		else
		{
			// Missing extras fall back to 0 or null; a notifiID of 0 makes showNotification post
			// nothing.
			int notifiID = intent.getIntExtra("notifiID", 0);
			String tickerText = intent.getStringExtra("tickerText");
			int soundID = intent.getIntExtra("soundID", 0);
			String title = intent.getStringExtra("title");
			String content = intent.getStringExtra("content");
			long triggerTime = intent.getLongExtra("triggerTime", 0);
			long repeatTime = intent.getLongExtra("repeatTime", 0);
			String isRepeatStr = intent.getStringExtra("isRepeatStr");
			int preferencesID = intent.getIntExtra("preferencesID", 0);
			showNotification(notifiID, tickerText, soundID, title, content,
					triggerTime, repeatTime, isRepeatStr, preferencesID);
		}
	}

    public void showNotification(int notifiID, String tickerTextStr,int soundID,
    		String titleStr, String contentStr,long triggerTime, long repeatTime,
			String isRepeatStr, int preferencesID)
    {
    	// All three gates must pass: the user setting read by isNotificationVisible (default
    	// true), the app neither foreground nor visible, and a nonzero ID.
    	if(isNotificationVisible(myContext) && !appIsTopRunning()
    			&& notifiID != 0)
    	{
    		//查看通知访问，防止同一天，同一条重复通知通知
    		boolean isStaticNotifiRepeat = isRepeatStr.equals("true");
    		SharedPreferences prefs = myContext.getSharedPreferences(
    				AppActivity.NotificationStateFileName,0);
    		// removeOverdueRepeatNotifi splits this key on underscores, so the date string must
    		// supply three underscore-separated parts with the day last.
    		String key = notifiID+ "_"+ DateUtil.getDateString();
    		if(isStaticNotifiRepeat)//固定实践重复通知不重复
    		{
        		// A key never written reads as false and allows the post.
        		boolean isNotified = prefs.getBoolean(key, false);
        		if(isNotified){
        			return;
        		}
    		}

    		//检测通知的发送时间是否符合
    		boolean isVisible = checkNotificationVisible(triggerTime, repeatTime, isStaticNotifiRepeat);
        	if(isVisible)
        	{
                @SuppressWarnings("deprecation")
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(myContext);
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(myContext.getResources(),
                        R.drawable.icon)).setSmallIcon(R.drawable.icon_n)
                        .setColor(Color.parseColor("#000000"));

                // A null or empty ticker falls back to the default ticker string resource.
                if(tickerTextStr!=null && !tickerTextStr.equals(""))
                	mBuilder.setTicker(tickerTextStr);
                else
                	mBuilder.setTicker(myContext.getResources().getString(R.string.nitifi_default_ticker));

             // 发声
                if (soundID != 0) {
                    // soundID is treated as a resource ID in this package and turned into an
                    // android.resource URI; 0 selects the system default sound instead.
                    mBuilder.setSound(Uri.parse("android.resource://"
                            + myContext.getPackageName() + "/" + soundID));
                } else {
                    mBuilder.setDefaults(Notification.DEFAULT_SOUND);
                }

                // 当点击消息时就删除消息

                mBuilder.setAutoCancel(true);


    			// Title and body start from resource defaults, the body reusing the ticker string,
    			// and are replaced only by non-empty extras.
    			String title=myContext.getResources().getString(R.string.nitifi_default_title);
    			String content=myContext.getResources().getString(R.string.nitifi_default_ticker);
    			if(titleStr!=null && !titleStr.equals(""))
    				title = titleStr;
    			if(contentStr!=null && !contentStr.equals(""))
    				content = contentStr;

    			if ((title.length() + content.length()) > 0)
    			{
                    // 设置标题、内容和点击跳转
                    mBuilder.setContentTitle(title).setContentText(content)
                            .setContentIntent(pending);
                    Notification notification = mBuilder.build();
                    // Posting with the same notifiID replaces any notification already shown under
                    // that ID.
                    manager.notify(notifiID, notification);
    			}

                //写入已经通知记录
    			if(isStaticNotifiRepeat) {
    				// commit writes synchronously, so the flag is stored before the receiver
    				// returns and a second broadcast the same day returns early above.
    				prefs.edit().putBoolean(key, true).commit();
    				removeOverdueRepeatNotifi(key); //删除过时的重复通知记录
    			}
    			else
    				removeOverdueSingleNotifi(String.valueOf(preferencesID)); //删除过期的非重复周期通知

        	}

    	}
    }

    //移除非重复周期默认通知
    private void removeOverdueSingleNotifi(String currentPreferencesID)
    {
    	// Scans records 1..maxID, each a '#'-joined list where field 4 is the trigger time, field
    	// 7 the repeat flag and field 8 the record's key. Non-repeating records triggered more
    	// than ten minutes ago are removed, and the record just shown is removed regardless. One
    	// editor collects the removals and commits once.
    	SharedPreferences prefs = myContext.getSharedPreferences(
    			AppActivity.NotificationInfoFileName,0);
    	int maxID = prefs.getInt(AppActivity.NOTIFICATION_MAX_KEY, 0);
    	SharedPreferences.Editor editor = prefs.edit();

    	for(int i =1;i<=maxID;i++)
    	{
			//读取通知保存信息
    		String key = String.valueOf(i);
			String value = prefs.getString(key, "");
			if(!value.equals(""))
			{
				String[] sArray=value.split("#");
				if(sArray.length<5)
					continue;
				boolean isRepeat = sArray[7].equals("true");
				if(!isRepeat)
				{
					long triggerTime=Long.parseLong(sArray[4]);
		    		String preferencesIDStr = sArray[8];
					{
						long currentTime = DateUtil.getTime();
						long longTime = currentTime - triggerTime ;
						// 60 * 1000 * 10 = 600000 ms, so a record triggered at time T is kept
						// until now exceeds T + 600000.
						long timeLimit = 60 * 1000 * 10;
						if(longTime > timeLimit)
							editor.remove(preferencesIDStr);
					}
				}
			}
    	}
    	// Removed unconditionally because this one-shot notification has just fired.
    	editor.remove(currentPreferencesID);
    	editor.commit();
    }
    private void removeOverdueRepeatNotifi(String key)
    {
    	// Deletes this ID's flags for earlier days of the same year and month. For a key whose day
    	// part is 4, it checks days 1, 2 and 3; flags from earlier months are not touched.
    	SharedPreferences prefs = myContext.getSharedPreferences(
    			AppActivity.NotificationStateFileName,0);
    	SharedPreferences.Editor editor = prefs.edit();

    	 // key 格式: notifiID_year_month_day
    	 String[] keyArray = key.split("_");
		String notifiID = keyArray[0];
		String year = keyArray[1];
		String month =  keyArray[2];
		String day =  keyArray[3];
		int dayValue = Integer.parseInt(day);
    	for(int j=1; j<dayValue; j++ )
    	{
    		String tempKey = notifiID+"_"+year+"_"+month+"_"+j;
    		boolean isNotified = prefs.getBoolean(tempKey, false);
    		if(isNotified){
    			editor.remove(tempKey);
    		}
    	}

    	editor.commit();
    }

    //检查通知显示时间
    public  boolean checkNotificationVisible(long triggerTime,long repeatTime, boolean isRepeat)
    {
    	long currentTime = DateUtil.getTime();
    	// 60*1000*5 = 300000 ms, applied on both sides of the current time.
    	long fiveMinutes = 60*1000*5; //考虑前后延时，五分钟为界限
    	if(isRepeat)//重复通知，判断周期
    	{
    		// The window now ±5 minutes is shifted by the trigger time and divided by the period;
    		// differing floors mean a multiple of the period falls inside it. Example: trigger 0,
    		// period 3600000, now 3500000 gives minT 3200000 and maxT 3800000, ratios 0.89 and
    		// 1.06, floors 0 and 1, so it returns true.
    		float minT = currentTime-fiveMinutes -triggerTime;
    		float maxT = currentTime+fiveMinutes -triggerTime;
    		float minK = minT/repeatTime;
    		float maxK = maxT/repeatTime;
    		if(Math.floor(minK)!=Math.floor(maxK))
    			return true;
    	}
    	else //非重复
    	{
    		// A one-shot notification needs the current time strictly within five minutes of
    		// triggerTime.
    		if(Math.abs(currentTime-triggerTime)<fiveMinutes)
    			return true;
    	}
    	return false;
    }

    public boolean appIsTopRunning() {
        ActivityManager am = (ActivityManager)myContext.getSystemService(Context.ACTIVITY_SERVICE);


        // Above KITKAT_WATCH (API 20) the running-process list is checked; on older releases the
        // package of the top task from getRunningTasks(1) is compared.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {

            List< ActivityManager.RunningAppProcessInfo > appProcesses = am.getRunningAppProcesses();
            if( appProcesses == null) {
                // A null process list counts as not on top, so notifications stay allowed.
                return false;
            }

            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
            {
                if (APP_PKG_NAME .equals(appProcess.processName))
                {
                    // Only foreground or visible importance counts as on top; background or cached
                    // processes allow the notification.
                    return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            || appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
                }
            }
            return false;
        }
        else {
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (!tasks.isEmpty()) {
                ComponentName topActivity = tasks.get(0).topActivity;
                if (topActivity != null) {
                    return APP_PKG_NAME.equals(topActivity.getPackageName());
                }
            }
            return false;
        }
    }


    //开机通知等场景，如果值存在保存的配置文件里面，则读取所有通知信息于消息
	public void initAllNotification()
	{
		// Rebuilds each stored record 1..maxID into a MessageHandler.NotificationMessage and hands
		// it to AppActivity.setNotificationWithTime with what 1032. Fields are read in the order
		// ticker, sound, title, content, trigger, repeat, ID, repeat flag, preferences ID, and
		// empty records are skipped.
		SharedPreferences prefs = myContext.getSharedPreferences(
				AppActivity.NotificationInfoFileName , 0);
		int maxID = prefs.getInt(AppActivity.NOTIFICATION_MAX_KEY, 0);

		for (int i = 1; i <= maxID; i++) {
			// 读取通知保存信息
			String key = String.valueOf(i);
			String value = prefs.getString(key, "");
			if (!value.equals("")) {
				String[] sArray = value.split("#");
				if (sArray.length < 5) {
					continue;
				}
				String tickerText = sArray[0];
				int soundID = Integer.parseInt(sArray[1]);
				String title = sArray[2];
				String content = sArray[3];
				long triggerTime = Long.parseLong(sArray[4]);
				long repeatTime = Long.parseLong(sArray[5]);
				int notifiID = Integer.parseInt(sArray[6]);
				String isRepeatStr = sArray[7];
				String preferencesIDStr = sArray[8];
				int preferencesID = Integer.parseInt(preferencesIDStr);


				Message message = new Message();
				message.what = 1032;
				MessageHandler.NotificationMessage notification = new MessageHandler.NotificationMessage(tickerText,soundID,title,content,triggerTime,repeatTime,notifiID,isRepeatStr,preferencesID);
				message.obj = notification;
				AppActivity.setNotificationWithTime(message, myContext);
			}
		}
	}

    public static boolean isNotificationVisible(Context context)
    {
    	SharedPreferences prefs = context.getSharedPreferences(
    			AppActivity.NotificationStateFileName,0);
    	// Defaults to true, so notifications stay on until the visible flag is stored as false.
    	return prefs.getBoolean(AppActivity.NOTIFICATION_VISIBLE_KEY,true);
    }
}
