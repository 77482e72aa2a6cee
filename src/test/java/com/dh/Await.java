/*
 * Polls a condition every 20 ms for up to 10 seconds and throws AssertionError on timeout. Before
 * each check it idles the Robolectric main looper, so callbacks posted from other threads can
 * change what the condition tests.
 */
package com.dh;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs the main looper until a condition holds: answers of the stand-in server come in on other
 * threads and reach their callbacks through the main looper.
 */
public class Await {

    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // The looper idles before the first check, so a condition already met by queued work
            // passes without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in 10 s");
    }
}
