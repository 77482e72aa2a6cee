/*
 * Reuses the parent WebViewActivity's web view but replaces its client. The first of
 * page-finished, load-error and destroy decides whether DHShare2facebook gets callbackLiked or
 * callbackUnliked, and mAnswered blocks every later answer.
 */
package com.dh.share.channel.facebook.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dh.share.channel.facebook.DHShare2facebook;

/**
 * Shows the page to like (extra "dh_web_url") and answers the like once: liked when the page
 * was shown, not liked when it failed to load or was left before it was shown.
 */
public class WebViewActivity extends com.dh.platform.channel.dh.widget.WebViewActivity {

    /**
     * Reported at most once per activity.
     */
    private boolean mAnswered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Redirects and later loads end here too, but only the first answer counts.
                answer(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                answer(false);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Reports not liked only if nothing was answered earlier; after a finished page this does
        // nothing.
        answer(false);
        super.onDestroy();
    }

    private void answer(boolean shown) {
        if (mAnswered) {
            return;
        }
        mAnswered = true;
        if (shown) {
            DHShare2facebook.getInstance().callbackLiked();
        } else {
            DHShare2facebook.getInstance().callbackUnliked();
        }
    }
}
