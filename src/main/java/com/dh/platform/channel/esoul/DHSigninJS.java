/*
 * Gives the WebView page a JavaScript bridge whose modifyPasswordResult deletes the saved sign-in
 * history entry for accountid and returns the helper's boolean result; its other arguments are not
 * read.
 */
package com.dh.platform.channel.esoul;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dh.platform.BaseJsInterface;
import com.dh.platform.js.JsInteraction;
import com.dh.platform.channel.esoul.db.DHSigninDBHelper;

public class DHSigninJS extends BaseJsInterface {
    public DHSigninJS(Context context, WebView webview, JsInteraction jsInteraction) {
        super(context, webview, jsInteraction);
    }

    @JavascriptInterface
    public boolean modifyPasswordResult(String account, String accountid, String guestid, String mobileinfo, String token, String logintype, String sign, String memo){
        return DHSigninDBHelper.getInstance(mContext).delete(mContext, accountid);
    }
}
