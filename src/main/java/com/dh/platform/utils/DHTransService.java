/*
 * Runs as a started service that only logs the action it was started with and stops again; it
 * cannot be bound.
 */
package com.dh.platform.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dh.logsdk.log.Log;

/**
 * Queries and consumes a pay channel's unfinished purchases when DHPlatform.init starts it. No
 * pay channel here keeps any, so it stops at once.
 */
public class DHTransService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("DHTransService: " + (intent != null ? intent.getAction() : null));
        // stopSelf(startId) stops the service only if no later start request has arrived.
        // START_NOT_STICKY keeps the system from recreating it after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes binding fail, so the service is reachable only through start
        // requests.
        return null;
    }
}
