/*
 * Base for JavaScript bridge objects; the constructor keeps only the context, in mContext, for
 * subclasses to use.
 */
package com.dh.platform;

import android.content.Context;
import android.webkit.WebView;

import com.dh.platform.js.JsInteraction;

/**
 * Base of the objects a web view's page may call (WebView.addJavascriptInterface).
 */
public class BaseJsInterface {
    protected Context mContext;

    public BaseJsInterface(Context context, WebView webview, JsInteraction jsInteraction) {
        this.mContext = context;
    }
}
