/*
 * Holds shared constants and static helpers for the account sign-in screens. It provides
 * client-side checks for name and password fields, which put any error on the EditText, and a
 * weak-password test. It also maps the server's JSON "result" code to a localized toast and stores
 * two strings in preferences. The check methods return true only when the input passes, so callers
 * can make a request depend on them. The three show*Fail methods take a response string and fall
 * back to a generic sign-in or sign-up message when it does not parse as JSON.
 */
package com.dh.platform.channel.dh;

import android.content.Context;
import android.widget.EditText;

import com.dh.framework.utils.DHJsonUtils;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.framework.utils.DHSPUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.framework.utils.DHUIHelper;

import java.util.Locale;

import org.json.JSONObject;

public class DHSigninCfg {
    /**
     * Fragment tags passed to showDialog so that each dialog type is shown under a fixed name;
     * DHPlatform2esoul uses the sign-in and history tags.
     */
    public final static String TAG_WEB_DIALOG = "dh_web_dialog";
    public final static String TAG_SIGNIN_DIALOG = "dh_signin_dialog";
    public final static String TAG_SIGNUP_DIALOG = "dh_signup_dialog";
    public final static String TAG_HISTORY_DIALOG = "dh_history_dialog";
    public final static String TAG_CROSS_DIALOG = "dh_cross_dialog";

    /**
     * Sign-up result codes are negative and sign-in codes are positive; the server's "result"
     * value is compared against them in the show*Fail switches.
     */
    public final static int err_signup_params = -1;
    public final static int err_signup_pwd_inconsistent = -2;
    public final static int err_account_is_taken = -3;

    public final static int err_signin_params = 4;
    public final static int err_signin_captcha = 5;
    /**
     * Has the same value as err_signin_captcha; showQuickFail tests this value on its own, while
     * showSigninFail maps 5 to the captcha message.
     */
    public final static int err_signin_guest_linked = 5;
    public final static int err_signin_captcha_timeout = 6;
    public final static int err_signin_name_pwd = 7;
    public final static int err_signin_app = 10;
    public final static int err_signin_name_format = 11;
    public final static int err_signin_session_timeout = 12;

    /**
     * Whole-string match of letters, digits and underscore, so spaces, hyphens and other symbols
     * fail.
     */
    public final static String NAME_PATTERN = "^[0-9a-zA-Z_]+$";
    /**
     * checkPwd rejects exactly this text with the no-record message, so six asterisks typed or
     * left in the field never pass.
     */
    public final static String DEFAULT_PWD = "******";
    /**
     * isPwdWeak treats any substring of this text as weak: digit runs going up and down, keyboard
     * letter rows and the alphabet, for example "qwerty" or "3456".
     */
    public final static String WEAK_PWD = "012345678909876543210qwertyuiopasdfghjklzxcvbnmabcdefghijklmnopqrstuvwxyz";

    /**
     * Checks the trimmed name in order: non-empty, 6 to 20 characters, pattern match, then not
     * numeric according to DHTextUtils.isNum; the first failing check sets its error on the view
     * and the method returns false. For example, "ab_1" fails on length and "abc-123" fails on the
     * pattern.
     */
    public static boolean checkName(Context context, EditText nameView){
        String inputStr = nameView.getText().toString().trim();
        boolean ret = false;
        if(DHTextUtils.isEmpty(inputStr)){
            nameView.setError(DHResourceUtils.getString("dh_err_input_empty", context));
        }
        else{
            if(inputStr.length()<6 || inputStr.length()>20){
                nameView.setError(DHResourceUtils.getString("dh_err_name_length", context));
            }
            else if(!DHTextUtils.isPattern(inputStr, NAME_PATTERN)){
                nameView.setError(DHResourceUtils.getString("dh_err_name_letter_num_underline", context));
            }
            else{
                if(DHTextUtils.isNum(inputStr)){
                    nameView.setError(DHResourceUtils.getString("dh_err_name_num", context));
                }
                else{
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Trims the password, then rejects empty input, the DEFAULT_PWD mask and lengths outside 6 to
     * 20, setting the error on pwdView. The mask is tested before the length because "******" has
     * six characters and would otherwise pass.
     */
    public static boolean checkPwd(Context context, EditText nameView, EditText pwdView){
        String inputStr = pwdView.getText().toString().trim();
        boolean ret = false;
        if(DHTextUtils.isEmpty(inputStr)){
            pwdView.setError(DHResourceUtils.getString("dh_err_input_empty", context));
        }
        else{
            if(DEFAULT_PWD.equals(inputStr)){
                pwdView.setError(DHResourceUtils.getString("dh_err_pwd_no_record", context));
            }
            else if(inputStr.length()<6 || inputStr.length()>20){
                pwdView.setError(DHResourceUtils.getString("dh_err_pwd_length", context));
            }
            else{
                ret = true;
            }
        }
        return ret;
    }

    /**
     * True when the password is empty, appears inside the name, is a substring of WEAK_PWD after
     * lowercasing with a fixed English locale, or DHTextUtils.equalStr reports it. For example,
     * with name "player01" the password "ayer0" is weak, and "QWErty" lowercases to "qwerty",
     * which WEAK_PWD contains. Because of the short-circuit, the later calls run only when isEmpty
     * is false.
     */
    public static boolean isPwdWeak(String name, String pwd){
        return DHTextUtils.isEmpty(pwd)
                || name.contains(pwd)
                || WEAK_PWD.contains(pwd.toLowerCase(Locale.ENGLISH))
                || DHTextUtils.equalStr(pwd);
    }

    /**
     * Shows one toast for a failed sign-in by parsing data and mapping its "result" to a message;
     * it does nothing at all when context is null.
     */
    public static void showSigninFail(Context context, String data){
        JSONObject jobj = DHJsonUtils.fromJson(data);
        String errMsg = "";
        if(context!=null){
            if(jobj!=null){
                // optInt yields 0 when "result" is missing or not numeric; 0 matches no case and
                // lands on the server-busy message.
                int result = jobj.optInt("result");
                switch (result){
                    case err_signin_params:
                        errMsg = DHResourceUtils.getString("dh_err_params", context);
                        break;
                    case err_signin_captcha:
                        errMsg = DHResourceUtils.getString("dh_err_captcha", context);
                        break;
                    case err_signin_captcha_timeout:
                        errMsg = DHResourceUtils.getString("dh_err_captcha_timeout", context);
                        break;
                    case err_signin_name_pwd:
                        errMsg = DHResourceUtils.getString("dh_err_name_pwd", context);
                        break;
                    case err_signin_app:
                        errMsg = DHResourceUtils.getString("dh_err_app", context);
                        break;
                    case err_signin_name_format:
                        errMsg = DHResourceUtils.getString("dh_err_name_format", context);
                        break;
                    case err_signin_session_timeout:
                        errMsg = DHResourceUtils.getString("dh_err_session_timeout", context);
                        break;
                    default:
                        errMsg = DHResourceUtils.getString("dh_err_server_busy", context);
                        break;
                }
            }
            // errMsg stays empty when data did not parse as JSON, and then the generic sign-in
            // failure text is used instead.
            if(DHTextUtils.isEmpty(errMsg)){
                errMsg = DHResourceUtils.getString("dh_err_signin_fail", context);
            }
            DHUIHelper.ShowToast(context, errMsg);
        }
    }

    /**
     * Toast for a failed guest sign-in: result 5 gets the guest-linked message, any other parsed
     * result gets the server-busy one, and unparseable data gets the generic sign-in failure.
     */
    public static void showQuickFail(Context context, String data){
        JSONObject jobj = DHJsonUtils.fromJson(data);
        String errMsg = "";
        if(context!=null){
            if(jobj!=null){
                int result = jobj.optInt("result");
                if(result == err_signin_guest_linked){
                    errMsg = DHResourceUtils.getString("dh_err_signin_guest_linked", context);
                }
                else{
                    errMsg = DHResourceUtils.getString("dh_err_server_busy", context);
                }
            }
            if(DHTextUtils.isEmpty(errMsg)){
                errMsg = DHResourceUtils.getString("dh_err_signin_fail", context);
            }
            DHUIHelper.ShowToast(context, errMsg);
        }
    }

    /**
     * Toast for a failed sign-up that maps the negative sign-up codes; unknown codes give server
     * busy, and unparseable data gives the generic sign-up failure text.
     */
    public static void showSignupFail(Context context, String data){
        JSONObject jobj = DHJsonUtils.fromJson(data);
        String errMsg = "";
        if(context!=null){
            if(jobj!=null){
                int result = jobj.optInt("result");
                switch (result){
                    case err_signup_pwd_inconsistent:
                        errMsg = DHResourceUtils.getString("dh_err_pwd_inconsistent", context);
                        break;
                    case err_account_is_taken:
                        errMsg = DHResourceUtils.getString("dh_err_account_is_taken", context);
                        break;
                    case err_signup_params:
                        errMsg = DHResourceUtils.getString("dh_err_params", context);
                        break;
                    default:
                        errMsg = DHResourceUtils.getString("dh_err_server_busy", context);
                        break;
                }
            }
            if(DHTextUtils.isEmpty(errMsg)){
                errMsg = DHResourceUtils.getString("dh_err_signup_fail", context);
            }
            DHUIHelper.ShowToast(context, errMsg);
        }
    }

    /**
     * These two value pairs persist through DHSPUtils under the keys "oauthValue" and "payType";
     * each query returns "" when nothing was saved.
     */
    public static void saveOauthValue(Context context, String oauthValue){
        DHSPUtils.getInstance(context).setString("oauthValue", oauthValue);
    }

    public static String queryOauthValue(Context context){
        return DHSPUtils.getInstance(context).getString("oauthValue", "");
    }

    public static void savePayType(Context context, String payType){
        DHSPUtils.getInstance(context).setString("payType", payType);
    }

    public static String queryPayType(Context context){
        return DHSPUtils.getInstance(context).getString("payType", "");
    }

}
