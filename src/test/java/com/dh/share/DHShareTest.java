/*
 * Robolectric tests drive DHShare through its Facebook channel: link share, photo share, like and
 * game invite. Every callback answer is kept in results as a "req,res,data" string, and each test
 * checks those strings together with the activities its shadowed Activity started. setUp grants
 * INTERNET and builds a new Activity for every test. The share objects come from getInstance and
 * outlive one test, so a test that depends on init state calls init itself or resets that state by
 * reflection.
 */
package com.dh.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dh.callback.IDHSDKCallback;
import com.dh.share.channel.facebook.DHShare2facebook;
import com.dh.share.channel.facebook.ui.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DHShareTest {

    /**
     * Component class name that the share and login flows are expected to start for a result.
     */
    private static final String FB_ACTIVITY = "com.facebook.FacebookActivity";
    /**
     * Answers in arrival order. JUnit makes a new test instance for each test method, so every
     * test starts with an empty list.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Joins request code, result code and data with commas, so "6,0,share success, postId:123_456"
     * means request 6 and result 0; the data part may itself contain commas.
     */
    private final IDHSDKCallback callback = (req, res, data) -> results.add(req + "," + res + "," + data);
    private Activity activity;

    @Before
    public void setUp() {
        // INTERNET is granted at install on a device; Robolectric grants nothing by itself
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // setup() runs the activity up to resumed, and its shadow then records every startActivity
        // call made on it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void shareLinksOpensShareDialogAndResultReachesCallback() {
        DHShare.getInstance().init(activity, callback);
        HashMap<String, String> link = new HashMap<>();
        link.put("contentURL", "https://example.com/game");
        link.put("contentTitle", "Title");
        link.put("imageURL", "https://example.com/a.png");
        link.put("contentDescription", "Play");
        DHShare.getInstance().shareLinks(activity, link, callback);
        // Takes the oldest unconsumed start-for-result; if nothing was started, started is null
        // and the next line fails with a NullPointerException, not an assertion error.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FB_ACTIVITY, started.intent.getComponent().getClassName());

        // the SDK's answer: its own call id and version back, with the dialog's results
        Intent data = new Intent().putExtras(started.intent.getExtras());
        Bundle resultArgs = new Bundle();
        resultArgs.putString("completionGesture", "post");
        resultArgs.putString("postId", "123_456");
        // The answer carries completionGesture "post" and postId "123_456"; the expected callback
        // text repeats that postId.
        data.putExtra("com.facebook.platform.protocol.RESULT_ARGS", resultArgs);
        // Uses the request code the share call itself chose, read back from the recorded start
        // instead of being hard-coded.
        DHShare.getInstance().onActivityResult(activity, started.requestCode, Activity.RESULT_OK, data);
        // Only the last answer is checked, since init was given the same callback and may have
        // added entries first.
        assertEquals("6,0,share success, postId:123_456", results.get(results.size() - 1));
    }

    @Test
    public void sharePhotoWithoutImageCallsNothing() {
        DHShare.getInstance().init(activity, callback);
        // Cleared after init so that only answers from sharePhoto would count; the empty map holds
        // no image entry at all.
        results.clear();
        DHShare.getInstance().sharePhoto(activity, new HashMap<>(), callback);
        assertTrue(results.isEmpty());
        // A null here also rules out a plain startActivity, besides a start for result.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void likeOpensWebViewThatAnswersAndLikeResultIsReported() {
        DHShare.getInstance().like(activity, "https://example.com/page", 2, callback);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The WebView is expected to be the first child of the content frame, that is, the view
        // the activity set as its content.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/page", shadowOf(view).getLastLoadedUrl());
        // Robolectric does not run the page load, so the test calls onPageFinished itself; that
        // answer should be the first entry.
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://example.com/page");
        assertEquals("19,0,open liked page", results.get(0));

        // a page left before it was shown answers not liked
        Robolectric.buildActivity(WebViewActivity.class, intent).setup().destroy();
        assertEquals("19,1,not liked", results.get(1));

        Bundle args = new Bundle();
        args.putInt("didComplete", 1);
        args.putBoolean("object_is_liked", true);
        args.putInt("like_count", 7);
        Intent data = new Intent().putExtra("com.facebook.platform.protocol.RESULT_ARGS", args);
        // didComplete 1, object_is_liked true and like_count 7 are expected to come back as the
        // JSON fields complete, isLike and likeCount.
        DHShare.getInstance().onActivityResult(activity, 1, Activity.RESULT_OK, data);
        // Three answers: the opened page, the page left without liking, and this result.
        assertEquals(3, results.size());
        // startsWith also pins the order of the first two fields; the position of likeCount is not
        // checked.
        assertTrue(results.get(2).startsWith("19,0,{\"isLike\":true,\"complete\":1,"));
        assertTrue(results.get(2).contains("\"likeCount\":7"));
    }

    @Test
    public void gameInviteNeedsInitThenLogsInFirst() throws Exception {
        // the channel is one object per JVM: put it back to "never initialised" so order is certain
        Field manager = DHShare2facebook.class.getDeclaredField("mCallbackManager");
        // The field is private, so it must be made accessible before it can be cleared.
        manager.setAccessible(true);
        manager.set(DHShare2facebook.getInstance(), null);
        HashMap<String, String> invite = new HashMap<>();
        invite.put("title", "Join");
        invite.put("msg", "Come play");
        DHShare.getInstance().gameInvite(activity, invite, callback);
        // Before init, the invite answers at once with result 1.
        assertEquals("21,1,facebook not init", results.get(0));

        DHShare.getInstance().init(activity, callback);
        DHShare.getInstance().gameInvite(activity, invite, callback);
        // Runs the posted main-thread work, including the fragment transaction that adds the login
        // fragment and starts the login.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment login = activity.getFragmentManager().findFragmentByTag("FacebookInviteFragment");
        assertNotNull(login);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FB_ACTIVITY, started.intent.getComponent().getClassName());

        // login cancelled: the invite answers not logged in and the fragment goes away
        login.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        // Idles again so that the fragment removal and the answer it posts both run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("21,1,facebook not login", results.get(results.size() - 1));
        assertNull(activity.getFragmentManager().findFragmentByTag("FacebookInviteFragment"));
    }
}
