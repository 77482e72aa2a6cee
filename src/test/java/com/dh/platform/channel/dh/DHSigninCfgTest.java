/*
 * Checks DHSigninCfg's sign-in form rules and its failure toasts under Robolectric. The two
 * helpers put text into a fresh EditText and run checkName or checkPwd on it. They assert that the
 * returned boolean agrees with whether an error was set on the view, then hand back that error
 * text or null for the tests to compare with the exact message. The failure test feeds server
 * answers to the show…Fail methods and reads each resulting toast.
 */
package com.dh.platform.channel.dh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DHSigninCfgTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String nameError(String name) {
        EditText view = new EditText(context);
        view.setText(name);
        boolean ok = DHSigninCfg.checkName(context, view);
        assertEquals(ok, view.getError() == null);
        return view.getError() == null ? null : view.getError().toString();
    }

    private String pwdError(String pwd) {
        EditText view = new EditText(context);
        view.setText(pwd);
        // The first EditText is new and empty, so checkPwd runs here with nothing in that field;
        // only the password view's error is read back.
        boolean ok = DHSigninCfg.checkPwd(context, new EditText(context), view);
        assertEquals(ok, view.getError() == null);
        return view.getError() == null ? null : view.getError().toString();
    }

    @Test
    public void checkNameAndPwdSetTheMatchingError() {
        // Whitespace-only input counts as empty. The bounds are probed with 5 and 21 characters,
        // one past each end of 6 to 20, and the last case expects a valid name with surrounding
        // spaces to pass.
        assertEquals("Please fill this in", nameError("  "));
        assertEquals("The account must be 6 to 20 characters", nameError("abc12"));
        assertEquals("The account must be 6 to 20 characters", nameError("abcdefghij0123456789x"));
        assertEquals("Only letters, digits and _ are allowed", nameError("abc-def"));
        assertEquals("The account cannot be digits only", nameError("1234567"));
        assertNull(nameError(" player_01 "));

        assertEquals("Please fill this in", pwdError(""));
        // Six asterisks meet the length bound yet still fail, with a message of their own.
        assertEquals("Please enter the password", pwdError("******"));
        assertEquals("The password must be 6 to 20 characters", pwdError("12345"));
        assertEquals("The password must be 6 to 20 characters", pwdError("abcdefghij0123456789x"));
        assertNull(pwdError("s3cret!pw"));
    }

    @Test
    public void isPwdWeak() {
        // Cases expected to be weak: empty, a piece of the account name ("layer0" inside
        // "player01"), a run of digits, a keyboard row in capitals and one repeated letter; the
        // keyboard row plus a digit is not weak.
        assertTrue(DHSigninCfg.isPwdWeak("player01", ""));
        assertTrue(DHSigninCfg.isPwdWeak("player01", "layer0"));
        assertTrue(DHSigninCfg.isPwdWeak("player01", "123456"));
        assertTrue(DHSigninCfg.isPwdWeak("player01", "QWERTY"));
        assertTrue(DHSigninCfg.isPwdWeak("player01", "zzzzzzz"));
        assertFalse(DHSigninCfg.isPwdWeak("player01", "qwerty1"));
    }

    @Test
    public void failuresToastTheServersReason() {
        // ShadowToast gives only the newest toast, so each assert checks the call just before it.
        // An unlisted result code (99) expects the busy text, and an answer that is not JSON, or
        // is empty, expects the generic failure text.
        DHSigninCfg.showSigninFail(context, "{\"result\":7}");
        assertEquals("Wrong account or password", ShadowToast.getTextOfLatestToast());
        DHSigninCfg.showSigninFail(context, "{\"result\":99}");
        assertEquals("The server is busy, please try again later", ShadowToast.getTextOfLatestToast());
        DHSigninCfg.showSigninFail(context, "<html>");
        assertEquals("Sign-in failed", ShadowToast.getTextOfLatestToast());

        DHSigninCfg.showSignupFail(context, "{\"result\":-3}");
        assertEquals("This account is already taken", ShadowToast.getTextOfLatestToast());
        DHSigninCfg.showSignupFail(context, "not json");
        assertEquals("Sign-up failed", ShadowToast.getTextOfLatestToast());

        DHSigninCfg.showQuickFail(context, "{\"result\":5}");
        assertEquals("This guest account is linked to an account, please sign in with it",
                ShadowToast.getTextOfLatestToast());
        DHSigninCfg.showQuickFail(context, "");
        assertEquals("Sign-in failed", ShadowToast.getTextOfLatestToast());
    }
}
