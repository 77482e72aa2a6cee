package com.dh.platform.channel.dh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;

import com.dh.Await;
import com.dh.callback.IDHSDKCallback;
import com.dh.log.DHLogAgent;
import com.dh.platform.DHPlatform;
import com.dh.platform.channel.billing.DHPlatform2billing;
import com.dh.stub.ConfigService;
import com.dh.stub.GameServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DHPlatform2dhTest {
    private static final String PAY = "{\"uid\":\"u1\",\"proId\":\"p1\",\"price\":0.99}";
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
        DHPlatform.getInstance().getSDKCfg().clearLogin();
    }

    @After
    public void tearDown() {
        DHPlatform.getInstance().onDestroy(activity);
        DHPlatform2billing.setPaid(false);
        ConfigService.APP_LOGINS.put(1001, Arrays.asList("esoul", "guest"));
        ConfigService.PAY_TYPES.put("1001:2", Arrays.asList(1));
    }

    /** Inits as the game does, then waits for the server's types to be saved again. */
    private void init() throws Exception {
        DHPlatform.getInstance().init(activity, callback);
        DHSigninCfg.saveOauthValue(activity, "");
        DHSigninCfg.savePayType(activity, "");
        Await.until(() -> !DHSigninCfg.queryOauthValue(activity).isEmpty()
                && !DHSigninCfg.queryPayType(activity).isEmpty());
    }

    private String last() throws Exception {
        Await.until(() -> !answers.isEmpty());
        return answers.remove(answers.size() - 1);
    }

    @Test
    public void payChecksThenBillingAnswers() throws Exception {
        init();
        DHLogAgent.getInstance().initLog(activity, "1.0", "1.0");
        DHPlatform.getInstance().pay(activity, PAY, callback);
        assertEquals("2,1,login null", last());

        DHPlatform.getInstance().getSDKCfg().getLoginResult().token = "t1";
        DHPlatform.getInstance().pay(activity, "{\"uid\":\"u1\",\"price\":0.99}", callback);
        assertEquals("2,1,fail to get pay info", last());

        DHPlatform.getInstance().pay(activity, PAY, callback);
        assertTrue(last().startsWith("2,1,unpaid p1"));
        Await.until(() -> server.requestsTo("/log").stream()
                .anyMatch(r -> "Event_Pay".equals(r.params.get("sdkAction"))));

        DHPlatform.getInstance().querySkus(activity, new ArrayList<String>(Arrays.asList("p1")), callback);
        assertTrue(last().startsWith("20,1,"));
    }

    @Test
    public void serverTypesRuleTheNextInit() throws Exception {
        ConfigService.APP_LOGINS.put(1001, Arrays.asList("guest"));
        ConfigService.PAY_TYPES.put("1001:2", Arrays.asList(1, 2));
        init();
        assertEquals("[\"guest\"]", DHSigninCfg.queryOauthValue(activity));
        assertEquals("1,2", DHSigninCfg.queryPayType(activity));

        init();
        assertEquals("0,1,no logintype defined", last());
        DHPlatform.getInstance().login(activity, callback);
        assertEquals("1,1,no logintype defined", last());

        DHPlatform.getInstance().getSDKCfg().getLoginResult().token = "t1";
        DHPlatform2billing.setPaid(true);
        DHPlatform.getInstance().pay(activity, PAY, callback);
        Await.until(() -> activity.getFragmentManager().findFragmentByTag("dh_pay_list") != null);
        DialogFragment list = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dh_pay_list");
        list.getView().findViewWithTag("2").performClick();
        assertEquals("2,0,paid p1", last());
    }
}
