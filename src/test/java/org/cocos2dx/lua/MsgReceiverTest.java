/*
 * Tests local notifications. AppActivity.setNotificationWithTime schedules an alarm, which the
 * test reads through ShadowAlarmManager. fire sends the alarm's PendingIntent and idles the main
 * looper so the receiver runs, and ShadowNotificationManager then shows what was posted.
 * appImportance sets the process importance that decides between foreground and background. Boot
 * and restart broadcasts go to MsgReceiver, and the saved notification preferences decide which
 * alarms come back.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MsgReceiverTest {
    private static final long DAY = AlarmManager.INTERVAL_DAY;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf(alarmManager);
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notes = shadowOf(manager);

    /**
     * prefsID is the key under which the notification is saved in the NotificationInfoFileName
     * preferences; the first test checks key "1" for prefsID 1.
     */
    private void schedule(long trigger, long repeat, int notifiID, String isRepeat, int prefsID) {
        Message msg = new Message();
        msg.obj = new MessageHandler.NotificationMessage("Ticker", 0, "Title " + notifiID,
                "Energy is full", trigger, repeat, notifiID, isRepeat, prefsID);
        AppActivity.setNotificationWithTime(msg, app);
    }

    /** The app's process as a device reports it: in the background, or in front. */
    private void appImportance(int importance) {
        // The process name must equal the package name for the entry to stand for this app.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    private void fire(ScheduledAlarm alarm) throws Exception {
        // Delivers the alarm's broadcast; the receiver only runs once the main looper is idled.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmShowsTheNotificationOnlyWhenTheAppIsInTheBackground() throws Exception {
        long now = System.currentTimeMillis();
        // Trigger now with repeat 0 gives a one-shot alarm at exactly now with interval 0.
        schedule(now, 0, 7, "false", 1);
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(now, alarm.triggerAtTime);
        assertEquals(0, alarm.interval);

        appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        fire(alarm);
        // In the foreground the alarm posts nothing.
        assertEquals(0, notes.size());

        appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // The same alarm is fired again once the app is cached.
        fire(alarm);
        // The notification id is the notifiID, 7.
        Notification shown = notes.getNotification(7);
        assertEquals("Title 7", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Energy is full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // a shown single notification is no longer restored on boot
        assertFalse(app.getSharedPreferences(AppActivity.NotificationInfoFileName, 0).contains("1"));
    }

    @Test
    public void repeatingNotificationShowsOnceADay() throws Exception {
        appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // Trigger three days in the past with a one-day repeat and "true" gives a daily alarm.
        schedule(System.currentTimeMillis() - 3 * DAY, DAY, 8, "true", 2);
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(DAY, alarm.interval);

        fire(alarm);
        assertEquals(1, notes.size());
        // Clearing the posted notifications lets the next size show whether a new one was posted.
        manager.cancelAll();
        fire(alarm);
        // A second fire on the same day posts nothing.
        assertEquals(0, notes.size());
    }

    @Test
    public void bootSetsTheSavedAlarmsAgain() throws Exception {
        long later = System.currentTimeMillis() + DAY;
        schedule(later, 0, 7, "false", 1);
        schedule(later + 1000, DAY, 8, "true", 2);
        // Cancelling every alarm stands for a reboot wiping them while the saved preferences
        // remain.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
        assertEquals(0, alarms.getScheduledAlarms().size());

        app.sendBroadcast(new Intent(MsgReceiver.BOOT_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Both saved entries are set again: the expected order is the one-shot with interval 0
        // first, then the daily one 1000 ms later.
        assertEquals(2, alarms.getScheduledAlarms().size());
        ScheduledAlarm first = alarms.getNextScheduledAlarm();
        assertEquals(later, first.triggerAtTime);
        assertEquals(0, first.interval);
        ScheduledAlarm second = alarms.getNextScheduledAlarm();
        assertEquals(later + 1000, second.triggerAtTime);
        assertEquals(DAY, second.interval);
    }

    @Test
    public void restartBroadcastStartsTheGame() {
        app.sendBroadcast(new Intent(MsgReceiver.RESTART_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        // Starting an activity from the application context, outside any Activity, needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
