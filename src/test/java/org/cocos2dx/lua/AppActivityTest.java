package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.dh.Await;
import com.dh.framework.utils.DHUIHelper;
import com.dh.log.DHLogAgent;
import com.dh.platform.DHPlatform;
import com.dh.platform.channel.billing.DHPlatform2billing;
import com.dh.platform.channel.esoul.DHSigninHelper;
import com.dh.platform.channel.esoul.db.DHSigninDBHelper;
import com.dh.platform.utils.PlatformLoader;
import com.dh.stub.GameServer;

import java.time.Duration;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The game as it runs: AppActivity launched, then what its Lua calls, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private GameServer server;
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        // Started before the activity is built, because launching it already sends requests; the
        // first test expects an sdkinit log.
        server = GameServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // one SDK per JVM: start the event log and the login afresh
        ReflectionHelpers.setField(DHLogAgent.getInstance(), "logId", "");
        DHPlatform.getInstance().getSDKCfg().clearLogin();
        // Cleared so that login's wait for "3001 LoginDataRefesh" can only be met by a call made
        // in this test.
        Cocos2dxLuaJavaBridge.calls.clear();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        DHPlatform.getInstance().onDestroy(activity);
        DHPlatform2billing.setPaid(false);
    }

    /**
     * Waits until a fragment with the tag exists and its dialog is showing, then looks it up
     * again, because the lambda cannot hand its local back.
     */
    private DialogFragment shown(final String tag) throws Exception {
        Await.until(() -> {
            DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * What the game's Lua does first: openLogin asks the platform 1 s later; then an account's
     * name and password (login type 6), or else the guest button; signed in, Lua hears it.
     */
    private void login(String... fields) throws Exception {
        SDKHelper.getInstance().openLogin();
        // Advances the main looper's clock by 2 s, which is past the 1 s delay, so the posted
        // login runs and its dialog shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View cross = shown("dh_cross_dialog").getView();
        if (fields.length == 0) {
            DHUIHelper.findViewById(cross, "dh_cross_guest", activity).performClick();
        } else {
            // The cross dialog's buttons are found by tag string rather than by id.
            cross.findViewWithTag("6").performClick();
            View signin = shown("dh_signin_dialog").getView();
            ((EditText) DHUIHelper.findViewById(signin, "dh_signin_name", activity)).setText(fields[0]);
            ((EditText) DHUIHelper.findViewById(signin, "dh_signin_pwd", activity)).setText(fields[1]);
            DHUIHelper.findViewById(signin, "dh_signin", activity).performClick();
        }
        // Signed in means the bridge has recorded this exact call text, spelled as it stands.
        Await.until(() -> Cocos2dxLuaJavaBridge.calls.contains("3001 LoginDataRefesh"));
    }

    /**
     * SDKHelper methods take a Message whose obj is the JSON string, the form in which Lua's
     * requests arrive.
     */
    private static Message lua(String json) {
        Message msg = new Message();
        msg.obj = json;
        return msg;
    }

    /**
     * Polls until some /log request has this sdkAction, then returns the logContent of the
     * earliest one; later events with the same action are ignored.
     */
    private String awaitLog(final String sdkAction) throws Exception {
        Await.until(() -> server.requestsTo("/log").stream().anyMatch(r -> sdkAction.equals(r.params.get("sdkAction"))));
        return server.requestsTo("/log").stream().filter(r -> sdkAction.equals(r.params.get("sdkAction")))
                .findFirst().get().params.get("logContent");
    }

    @Test
    public void launchReadiesTheSdkAndExtendDataReachesLogAndShare() throws Exception {
        assertEquals(activity, AppActivity.instance);
        // Counted right after launch. The assertions below expect the launch's sdkinit log to land
        // at this index, after the count, and level2 right after it.
        int from = server.requestsTo("/log").size();
        // submitType appFlyerKey with roleLevel "2" is expected to log the sdkAction "level2".
        SDKHelper.getInstance().submitExtendData(lua("{\"submitType\":\"appFlyerKey\",\"roleLevel\":\"2\"}"));
        awaitLog("level2");
        List<GameServer.Request> log = server.requestsTo("/log");
        assertEquals("sdkinit", log.get(from).params.get("action"));
        assertEquals("2.94", log.get(from).params.get("sdkVersion"));
        assertEquals("1.0", log.get(from).params.get("sdkChannelVersion"));
        assertEquals("level2", log.get(from + 1).params.get("sdkAction"));

        SDKHelper.getInstance().submitExtendData(lua("{\"submitType\":\"facebookShare\",\"url\":\"https://example.com/g\","
                + "\"title\":\"Come\",\"imgUrl\":\"https://example.com/a.png\",\"desc\":\"Play\"}"));
        // No waiting: the Facebook activity must already be started when submitExtendData returns.
        assertEquals("com.facebook.FacebookActivity",
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void signinThroughTheDialogsReachesLua() throws Exception {
        // The name must be new, because the account service keeps accounts while it runs and
        // answers -3 to a name it already holds.
        String name = "u" + System.nanoTime();
        final Object[] made = new Object[1];
        DHSigninHelper.getInstance().signup(activity, name, "secret_1", (req, res, data) -> made[0] = data);
        Await.until(() -> made[0] != null);
        // an account made elsewhere: nothing saved on this device, nobody signed in
        DHSigninDBHelper.getInstance(activity).deleteAll(activity);
        PlatformLoader.saveSigninType(activity, -2);
        DHPlatform.getInstance().getSDKCfg().clearLogin();

        // A name and password go through the account service's checklogin path, not the guest
        // path.
        login(name, "secret_1");
        JSONObject info = new JSONObject(SDKHelper.getInstance().getLoginInfo());
        assertEquals("success", info.getString("login"));
        assertEquals(DHPlatform.getInstance().getSDKCfg().getLoginResult().token, info.getString("token"));
        // The account service's tokens are UUIDs without dashes, so an empty token would mean it
        // was not carried over.
        assertFalse(info.getString("token").isEmpty());
    }

    @Test
    public void paymentAsLuaBuildsItReachesTheBillingStandIn() throws Exception {
        // No fields: signs in through the guest button.
        login();
        SDKHelper.getInstance().payment(lua("{\"sdkUserId\":\"u1\",\"areaId\":\"1\",\"roleId\":\"r1\",\"price\":\"30\","
                + "\"proName\":\"Gems\",\"proId\":\"gems30\",\"memo\":\"m\",\"orderId\":\"o1\",\"roleVipLevel\":\"3\","
                + "\"roleName\":\"Hero\",\"serverName\":\"S1\"}"));
        // the stand-in answers unpaid; the log's value comes URL-encoded
        assertTrue(awaitLog("Event_Pay").startsWith("fail%3Aunpaid+gems30"));

        // paid: the game's "pay" event carries this product, not the one before
        DHPlatform2billing.setPaid(true);
        SDKHelper.getInstance().payment(lua("{\"sdkUserId\":\"u1\",\"areaId\":\"1\",\"roleId\":\"r1\",\"price\":\"0.99\","
                + "\"proName\":\"Gold\",\"proId\":\"gold60\",\"memo\":\"m\",\"orderId\":\"o2\",\"roleVipLevel\":\"3\","
                + "\"roleName\":\"Hero\",\"serverName\":\"S1\"}"));
        // awaitLog takes the first "pay" event, so only a paid pay should produce one;
        // revenue%22%3A0.99 decodes to revenue":0.99, the price of the second order.
        String pay = awaitLog("pay");
        assertTrue(pay, pay.contains("gold60") && pay.contains("revenue%22%3A0.99"));
    }
}
