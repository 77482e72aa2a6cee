/*
 * Drives the esoul sign-in flows of DHPlatform2esoul and DHSigninHelper in a Robolectric activity
 * against GameServer. It covers sign-up, sign-in with field checks, the history dialog, deleting
 * saved accounts, stale saved values, guest sign-in and a password change made from the web page.
 * setUp starts every test with no saved accounts and signin type -2, so login opens the sign-in
 * dialog unless the test saved an account itself. The callback keeps only the newest answer in
 * result. Tests set result to null before a step whose answer they await or whose silence they
 * check.
 */
package com.dh.platform.channel.esoul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.dh.Await;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.utils.DHDeviceUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.platform.channel.dh.widget.WebViewActivity;
import com.dh.platform.channel.esoul.db.DHSigninDBHelper;
import com.dh.platform.channel.esoul.entities.DHSigninInfo;
import com.dh.platform.utils.PlatformLoader;
import com.dh.stub.GameServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DHSigninTest {
    private GameServer server;
    private Activity activity;
    /** The last result: request code, result code, data. */
    private Object[] result;
    /**
     * Overwrites result on every answer, so only the newest answer can be read.
     */
    private final IDHSDKCallback callback = new IDHSDKCallback() {
        @Override
        public void onDHSDKResult(int requestCode, int resultCode, String data) {
            result = new Object[]{requestCode, resultCode, data};
        }
    };

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The channel singleton is destroyed and every saved account deleted, so nothing from
        // another test decides which dialog login opens.
        DHPlatform2esoul.getInstance().onDestroy(activity);
        DHSigninDBHelper.getInstance(activity).deleteAll(activity);
        PlatformLoader.saveSigninType(activity, -2);
    }

    private static String freshName() {
        // "u" plus 12 hex digits, 13 characters, which passes the 6 to 20 name rule and keeps
        // accounts unique across runs.
        return "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    private DialogFragment shown(final String tag) throws Exception {
        Await.until(() -> {
            DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            // Attached is not enough: the sign-in dialog, for example, stays attached but hidden
            // while sign-up is up.
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private EditText field(DialogFragment dialog, String id, String text) {
        // Finds the field by its resource name in the dialog's view and sets its text; the field
        // is returned so that its error can be checked.
        EditText field = (EditText) DHUIHelper.findViewById(dialog.getView(), id, activity);
        field.setText(text);
        return field;
    }

    private void click(DialogFragment dialog, String id) {
        DHUIHelper.findViewById(dialog.getView(), id, activity).performClick();
    }

    private JSONObject awaitOk() throws Exception {
        // Any answer ends the wait. It must then be request 1 with result 0, and its data must
        // parse as a JSON object or the constructor throws.
        Await.until(() -> result != null);
        assertEquals(1, result[0]);
        assertEquals(0, result[1]);
        return new JSONObject((String) result[2]);
    }

    private void awaitToast(String name) throws Exception {
        // The string resource is resolved by name at run time, so the expected toast text comes
        // from the app's resources rather than from the test.
        final String text = activity.getString(activity.getResources().getIdentifier(name, "string",
                activity.getPackageName()));
        Await.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** An account made through DHSigninHelper, saved as the last sign-in. */
    private JSONObject signup(String name, String pwd) throws Exception {
        DHSigninHelper.getInstance().signup(activity, name, pwd, callback);
        JSONObject account = awaitOk();
        // result is cleared so that a later awaitOk waits for a new answer instead of returning
        // this one at once.
        result = null;
        return account;
    }

    @Test
    public void signupThroughTheDialogSavesTheAccountAndRefusesATakenName() throws Exception {
        String name = freshName();
        DHPlatform2esoul.getInstance().login(activity, callback);
        DialogFragment signin = shown("dh_signin_dialog");
        click(signin, "dh_signup");
        DialogFragment signup = shown("dh_signup_dialog");
        // Opening sign-up hides the sign-in dialog without removing it.
        assertFalse(signin.getDialog().isShowing());
        field(signup, "dh_signup_name", name);
        field(signup, "dh_signup_pwd", "secret_1");
        click(signup, "dh_signup");
        assertEquals(name, awaitOk().getString("account"));
        List<DHSigninInfo> saved = DHSigninDBHelper.getInstance(activity).find(activity);
        // The first saved row holds the new name as its accountview.
        assertEquals(name, saved.get(0).getAccountview());

        // A taken name: the sign-up dialog stays; closing it brings the sign-in dialog back.
        PlatformLoader.saveSigninType(activity, -2);
        result = null;
        DHPlatform2esoul.getInstance().login(activity, callback);
        signin = shown("dh_signin_dialog");
        click(signin, "dh_signup");
        signup = shown("dh_signup_dialog");
        field(signup, "dh_signup_name", name);
        field(signup, "dh_signup_pwd", "other_pwd");
        click(signup, "dh_signup");
        // A taken name only toasts: no answer arrives. Canceling the sign-up dialog shows the
        // sign-in dialog again, and result stays null.
        awaitToast("dh_err_account_is_taken");
        signup.getDialog().cancel();
        shown("dh_signin_dialog");
        assertEquals(null, result);
    }

    @Test
    public void signinThroughTheDialogChecksNameAndPassword() throws Exception {
        String name = freshName();
        signup(name, "secret_1");
        // Deleting the saved accounts and resetting the type makes login open the sign-in dialog,
        // not the history dialog.
        DHSigninDBHelper.getInstance(activity).deleteAll(activity);
        PlatformLoader.saveSigninType(activity, -2);
        DHPlatform2esoul.getInstance().login(activity, callback);
        DialogFragment signin = shown("dh_signin_dialog");
        // Baseline of key requests, used to show that names refused on the device never reach the
        // server.
        int keyRequests = server.requestsTo("/account/rsa").size();

        EditText nameField = field(signin, "dh_signin_name", "");
        field(signin, "dh_signin_pwd", "secret_1");
        click(signin, "dh_signin");
        // An empty name and then a three-letter name each leave an error on the name field before
        // anything is sent.
        assertNotNull(nameField.getError());
        field(signin, "dh_signin_name", "abc");
        click(signin, "dh_signin");
        assertNotNull(nameField.getError());

        field(signin, "dh_signin_name", name);
        // A valid name with a wrong password is sent. It fails with the name-or-password toast and
        // gives no answer.
        field(signin, "dh_signin_pwd", "wrong_pwd");
        click(signin, "dh_signin");
        awaitToast("dh_err_name_pwd");
        assertEquals(null, result);
        // Only the last try asked for a key: the refused names sent nothing.
        assertEquals(keyRequests + 1, server.requestsTo("/account/rsa").size());

        field(signin, "dh_signin_pwd", "secret_1");
        click(signin, "dh_signin");
        assertEquals(name, awaitOk().getString("account"));
        // After the successful sign-in, the dh_err_signin_security_hint toast follows.
        awaitToast("dh_err_signin_security_hint");
    }

    @Test
    public void savedAccountOffersTheHistoryDialog() throws Exception {
        String name = freshName();
        JSONObject account = signup(name, "secret_1");
        DHPlatform2esoul.getInstance().login(activity, callback);
        // dh_history_enter signs in with the saved account and answers with the same accountid the
        // sign-up gave.
        click(shown("dh_history_dialog"), "dh_history_enter");
        assertEquals(account.getString("accountid"), awaitOk().getString("accountid"));

        result = null;
        DHPlatform2esoul.getInstance().login(activity, callback);
        // dh_history_other gives no answer and opens the sign-in dialog.
        click(shown("dh_history_dialog"), "dh_history_other");
        shown("dh_signin_dialog");
        assertEquals(null, result);
    }

    private void deleteRow(Spinner history, int position) {
        // Builds the drop-down row for a position and clicks its dh_signin_history_selector view,
        // which deletes that row.
        View row = history.getAdapter().getDropDownView(position, null, history);
        DHUIHelper.findViewById(row, "dh_signin_history_selector", activity).performClick();
    }

    @Test
    public void deletingSavedAccountsFromTheDropdown() throws Exception {
        signup(freshName(), "secret_1");
        signup(freshName(), "secret_1");
        DHPlatform2esoul.getInstance().login(activity, callback);
        click(shown("dh_history_dialog"), "dh_history_other");
        DialogFragment signin = shown("dh_signin_dialog");
        EditText name = (EditText) DHUIHelper.findViewById(signin.getView(), "dh_signin_name", activity);
        Spinner history = (Spinner) DHUIHelper.findViewById(signin.getView(), "dh_signin_history", activity);
        // the selected second account deleted: the first one shows
        String first = ((DHSigninInfo) history.getItemAtPosition(0)).getAccountview();
        history.setSelection(1);
        deleteRow(history, 1);
        assertEquals(first, name.getText().toString());

        // the last one deleted: no history, also when the dialog comes back
        deleteRow(history, 0);
        click(signin, "dh_signup");
        shown("dh_signup_dialog").getDialog().cancel();
        shown("dh_signin_dialog");
        assertEquals("", name.getText().toString());
        assertEquals(View.VISIBLE, DHUIHelper.findViewById(signin.getView(), "dh_signin_pwd", activity).getVisibility());
    }

    @Test
    public void staleTokenFallsBackToTheSigninDialog() throws Exception {
        JSONObject account = signup(freshName(), "secret_1");
        // The account is saved again with "stale" as its last two values, so entering from history
        // fails with the session timeout toast and falls back to the sign-in dialog without an
        // answer.
        DHSigninDBHelper.getInstance(activity).add(activity, account.getString("accountid"),
                account.getString("account"), "stale", "stale");
        DHPlatform2esoul.getInstance().login(activity, callback);
        click(shown("dh_history_dialog"), "dh_history_enter");
        awaitToast("dh_err_session_timeout");
        shown("dh_signin_dialog");
        assertEquals(null, result);
    }

    @Test
    public void guestSignin() throws Exception {
        DHSigninHelper.getInstance().quickSignin(activity, callback);
        JSONObject guest = awaitOk();
        // The guest answer carries the login type "LoginType_Quick_Visitor", the device MD5 from
        // DHDeviceUtils as mobileinfo, and a non-empty guestid.
        assertEquals("LoginType_Quick_Visitor", guest.getString("logintype"));
        assertEquals(DHDeviceUtils.getDeviceMD5(activity), guest.getString("mobileinfo"));
        assertFalse(guest.getString("guestid").isEmpty());
    }

    @Test
    public void passwordChangedOnTheWebPageForgetsTheSavedAccount() throws Exception {
        JSONObject account = signup(freshName(), "secret_1");
        // about:blank keeps the page empty, since only the JavaScript interface registered as
        // DHSigninJS is used.
        Intent intent = new Intent(activity, WebViewActivity.class).putExtra("dh_web_url", "about:blank");
        Activity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric's WebView shadow returns the object added under that name, so the interface
        // can be called directly.
        DHSigninJS js = (DHSigninJS) shadowOf(view).getJavascriptInterface("DHSigninJS");
        // Called with the account and accountid and six empty strings, modifyPasswordResult
        // returns true and removes the saved account.
        assertTrue(js.modifyPasswordResult(account.getString("account"), account.getString("accountid"),
                "", "", "", "", "", ""));
        assertTrue(DHSigninDBHelper.getInstance(activity).find(activity).isEmpty());
    }
}
