/*
 * An Activity hosting a JavaScript-enabled WebView that loads the URL from its intent and exposes
 * a DHSigninJS bridge built with no JsInteraction.
 */
package com.dh.platform.channel.dh.widget;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dh.platform.channel.esoul.DHSigninJS;

/**
 * Shows the page of extra "dh_web_url" (user center, forgotten password, terms); its script can
 * call DHSigninJS.
 */
public class WebViewActivity extends Activity {
    protected WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to a
        // browser.
        mWebView.setWebViewClient(new WebViewClient());
        // The forgot-password page tells the app through window.DHSigninJS.
        mWebView.addJavascriptInterface(new DHSigninJS(this, mWebView, null), "DHSigninJS");
        setContentView(mWebView);
        // A missing extra gives a null URL, so callers must put dh_web_url in the intent.
        mWebView.loadUrl(getIntent().getStringExtra("dh_web_url"));
    }
}
