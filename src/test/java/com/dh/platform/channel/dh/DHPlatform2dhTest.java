/*
 * Drives DHPlatform through the DHPlatform2dh channel in a Robolectric activity against
 * GameServer. It covers sign-in through the cross, sign-in and history dialogs, logout, exit,
 * payment, and the login and pay types the server hands out. Every SDK answer is recorded as
 * "requestCode,resultCode,data", and last() waits for the newest one and removes it. setUp starts
 * the server, builds the activity and clears any sign-in. tearDown destroys the platform and
 * restores the billing flag, the dh_payType entry and the ConfigService tables that tests change.
 * init() has to run before login or pay so that the server's types are stored.
 */
package com.dh.platform.channel.dh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dh.Await;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.DHFramework;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.log.DHLogAgent;
import com.dh.platform.DHPlatform;
import com.dh.platform.IDHPlatformUnion;
import com.dh.platform.channel.billing.DHPlatform2billing;
import com.dh.platform.channel.esoul.DHSigninHelper;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.utils.PlatformLoader;
import com.dh.stub.ConfigService;
import com.dh.stub.GameServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DHPlatform2dhTest {
    /**
     * A complete pay request with uid, product id and price; one test also sends a copy without
     * proId to reach the "fail to get pay info" answer.
     */
    private static final String PAY = "{\"uid\":\"u1\",\"proId\":\"p1\",\"price\":0.99}";
    /**
     * Filled in arrival order by the callback. Because last() takes from the end, each answer must
     * be taken before the next step triggers another.
     */
    private final List<String> answers = new ArrayList<String>();
    private final IDHSDKCallback callback = new IDHSDKCallback() {
        @Override
        public void onDHSDKResult(int requestCode, int resultCode, String data) {
            answers.add(requestCode + "," + resultCode + "," + data);
        }
    };
    private Activity activity;
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sign-in state lives in the platform singleton and outlives a test, so it is cleared
        // before each test.
        DHPlatform.getInstance().getSDKCfg().clearLogin();
    }

    @After
    public void tearDown() {
        DHPlatform.getInstance().onDestroy(activity);
        DHPlatform2billing.setPaid(false);
        // Puts back the string "1" that payChecksThenBillingAnswers replaces with an int.
        DHFramework.getInstance().getConf(activity).DATA.putString("dh_payType", "1");
        // Restores the two ConfigService entries that serverTypesRuleTheNextInit narrows, so the
        // next init sees both login types and pay type 1 again.
        ConfigService.APP_LOGINS.put(1001, Arrays.asList("esoul", "guest"));
        ConfigService.PAY_TYPES.put("1001:2", Arrays.asList(1));
    }

    /** Inits as the game does, then waits for the server's types to be saved again. */
    private void init() throws Exception {
        DHPlatform.getInstance().init(activity, callback);
        // Init answers asynchronously, so the stored types are blanked after the call: the wait
        // below then ends only once the server's answer has been written again. Without blanking,
        // values left from an earlier test would end the wait at once.
        DHSigninCfg.saveOauthValue(activity, "");
        DHSigninCfg.savePayType(activity, "");
        Await.until(() -> !DHSigninCfg.queryOauthValue(activity).isEmpty()
                && !DHSigninCfg.queryPayType(activity).isEmpty());
    }

    private String last() throws Exception {
        Await.until(() -> !answers.isEmpty());
        // The wait only needs the list to be non-empty, so an answer left over from an earlier
        // step would be returned instead of the new one.
        return answers.remove(answers.size() - 1);
    }

    private DialogFragment shown(final String tag) throws Exception {
        Await.until(() -> {
            DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            // A fragment found by its tag is not enough: its dialog must exist and be showing,
            // because a hidden dialog keeps its fragment.
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private View ball() {
        // The float ball is found by its view tag in the decor view; null means it is not
        // attached.
        return activity.getWindow().getDecorView().findViewWithTag("dh_float_ball");
    }

    @Test
    public void loginThroughCrossDialogThenLogoutAndExit() throws Exception {
        // A 13-character name, "u" plus 12 hex digits, so repeated runs against the same server do
        // not collide.
        String name = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        // The account is created directly. Then the sign-in is cleared and the signin type set to
        // -2, so the login below opens the cross dialog.
        DHSigninHelper.getInstance().signup(activity, name, "secret_1", callback);
        assertTrue(last().startsWith("1,0,"));
        DHPlatform.getInstance().getSDKCfg().clearLogin();
        PlatformLoader.saveSigninType(activity, -2);
        init();

        DHPlatform.getInstance().login(activity, callback);
        // a refused guest hears why and the dialog comes back; the server is down for it
        Bundle conf = DHFramework.getInstance().getConf(activity).DATA;
        String url = conf.getString("dh_serverUrl");
        // Pointing the server URL at a /down path makes the guest request fail, which gives a 1,1
        // answer and the sign-in failure toast.
        conf.putString("dh_serverUrl", url + "/down");
        DHUIHelper.findViewById(shown("dh_cross_dialog").getView(), "dh_cross_guest", activity).performClick();
        assertTrue(last().startsWith("1,1,"));
        // The URL is restored before the account sign-in so that request reaches the working path.
        conf.putString("dh_serverUrl", url);
        assertEquals(DHResourceUtils.getString("dh_err_signin_fail", activity), ShadowToast.getTextOfLatestToast());
        // The cross dialog comes back after the failure. Its view tagged "6" opens the sign-in
        // dialog, and 6 is also the last login type recorded after success.
        shown("dh_cross_dialog").getView().findViewWithTag("6").performClick();
        DialogFragment signin = shown("dh_signin_dialog");
        ((EditText) DHUIHelper.findViewById(signin.getView(), "dh_signin_name", activity)).setText(name);
        ((EditText) DHUIHelper.findViewById(signin.getView(), "dh_signin_pwd", activity)).setText("secret_1");
        DHUIHelper.findViewById(signin.getView(), "dh_signin", activity).performClick();
        String ok = last();
        // The success answer must contain the account name but no "accountview" text.
        assertTrue(ok, ok.startsWith("1,0,") && ok.contains(name) && !ok.contains("accountview"));
        assertTrue(DHPlatform.getInstance().getSDKCfg().isLogin());
        assertEquals(6, PlatformLoader.getLastLoginType(activity));
        ball().performClick();
        // Clicking the ball starts an activity whose dh_web_url extra ends with /web/usercenter.
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("dh_web_url").endsWith("/web/usercenter"));

        // Once signed in, login shows the history dialog and never adds the cross dialog.
        DHPlatform.getInstance().login(activity, callback);
        shown("dh_history_dialog");
        assertNull(activity.getFragmentManager().findFragmentByTag("dh_cross_dialog"));

        // The first logout after sign-in answers "loginout success", clears the sign-in and the
        // ball, and sets the last login type back to -2. A second logout while signed out answers
        // "logout success" instead.
        DHPlatform.getInstance().logout(activity, callback);
        assertEquals("4,0,loginout success", last());
        assertFalse(DHPlatform.getInstance().getSDKCfg().isLogin());
        assertNull(ball());
        assertEquals(-2, PlatformLoader.getLastLoginType(activity));
        DHPlatform.getInstance().logout(activity, callback);
        assertEquals("4,0,logout success", last());

        // the channel's exit prompt canceled: still signed in
        DHPlatform.getInstance().getSDKCfg().getLoginResult().token = "t1";
        IDHPlatformUnion channel = DHPlatform2dh.getInstance().mCurrentUnion;
        // The channel is swapped for one whose exit always answers 3,1 "canceled". DHPlatform
        // passes that answer on and keeps the sign-in.
        DHPlatform2dh.getInstance().mCurrentUnion = new IDHPlatformUnion() {
            @Override
            public void pay(Activity activity, DHPlatformPayInfo payInfo, IDHSDKCallback callback) {
            }

            @Override
            public void exit(Activity activity, IDHSDKCallback callback) {
                callback.onDHSDKResult(3, 1, "canceled");
            }
        };
        DHPlatform.getInstance().exit(activity, callback);
        assertEquals("3,1,canceled", last());
        assertTrue(DHPlatform.getInstance().getSDKCfg().isLogin());
        // Once the real channel is back, exit answers 3,0 and clears the sign-in.
        DHPlatform2dh.getInstance().mCurrentUnion = channel;
        DHPlatform.getInstance().exit(activity, callback);
        assertTrue(last().startsWith("3,0,"));
        assertFalse(DHPlatform.getInstance().getSDKCfg().isLogin());
    }

    @Test
    public void payChecksThenBillingAnswers() throws Exception {
        // a bare number in the manifest reaches the Bundle as an int
        DHFramework.getInstance().getConf(activity).DATA.putInt("dh_payType", 1);
        init();
        DHLogAgent.getInstance().initLog(activity, "1.0", "1.0");
        // No token yet, so pay answers 2,1 "login null".
        DHPlatform.getInstance().pay(activity, PAY, callback);
        assertEquals("2,1,login null", last());

        DHPlatform.getInstance().getSDKCfg().getLoginResult().token = "t1";
        DHPlatform.getInstance().pay(activity, "{\"uid\":\"u1\",\"price\":0.99}", callback);
        assertEquals("2,1,fail to get pay info", last());

        // The billing paid flag is off here, since tearDown resets it, so billing answers "unpaid
        // p1". An Event_Pay event still reaches /log, which is why initLog ran above.
        DHPlatform.getInstance().pay(activity, PAY, callback);
        assertTrue(last().startsWith("2,1,unpaid p1"));
        Await.until(() -> server.requestsTo("/log").stream()
                .anyMatch(r -> "Event_Pay".equals(r.params.get("sdkAction"))));

        DHPlatform.getInstance().querySkus(activity, new ArrayList<String>(Arrays.asList("p1")), callback);
        // Only the codes of the querySkus answer are checked: request 20, result 1.
        assertTrue(last().startsWith("20,1,"));
    }

    @Test
    public void serverTypesRuleTheNextInit() throws Exception {
        // ConfigService is narrowed to guest sign-in only and to pay types 1 and 2 before the
        // first init.
        ConfigService.APP_LOGINS.put(1001, Arrays.asList("guest"));
        ConfigService.PAY_TYPES.put("1001:2", Arrays.asList(1, 2));
        init();
        // Init saves the server's lists as text: the login types as a JSON array and the pay types
        // joined by commas, so [1, 2] is stored as "1,2".
        assertEquals("[\"guest\"]", DHSigninCfg.queryOauthValue(activity));
        assertEquals("1,2", DHSigninCfg.queryPayType(activity));

        // A second init with only guest stored answers 0,1 "no logintype defined", and login then
        // fails with request code 1 and the same text.
        init();
        assertEquals("0,1,no logintype defined", last());
        DHPlatform.getInstance().login(activity, callback);
        assertEquals("1,1,no logintype defined", last());

        DHPlatform.getInstance().getSDKCfg().getLoginResult().token = "t1";
        DHPlatform2billing.setPaid(true);
        // With two stored pay types, pay shows the dh_pay_list dialog. Clicking its view tagged
        // "2" while the billing flag is set answers 2,0 "paid p1".
        DHPlatform.getInstance().pay(activity, PAY, callback);
        Await.until(() -> activity.getFragmentManager().findFragmentByTag("dh_pay_list") != null);
        DialogFragment list = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dh_pay_list");
        list.getView().findViewWithTag("2").performClick();
        assertEquals("2,0,paid p1", last());
    }
}
