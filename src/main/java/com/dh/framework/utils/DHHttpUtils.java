/*
 * Wraps android-async-http so that every request builds a fresh AsyncHttpClient, optionally tuned
 * for retries, timeout or cookies, and goes through send. send turns the parameter map into
 * RequestParams, picks GET or POST, and uses a handler bound to the main looper, so DHHttpCallBack
 * methods run on the UI thread. Response bytes are decoded as UTF-8. Because clients are not
 * shared, cookies carry over between requests only when a caller passes a CookieStore back in.
 */
package com.dh.framework.utils;

import android.content.Context;
import android.os.Looper;

import com.dh.framework.callback.DHHttpCallBack;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;

/**
 * HTTP requests over android-async-http. Each request has its own client; the answer reaches the
 * callback on the main thread as text.
 */
public class DHHttpUtils {

    public static void get(Context context, String url, Map<String, String> params, DHHttpCallBack<String> callBack) {
        send(context, new AsyncHttpClient(), url, params, callBack, false);
    }

    /**
     * Tries a failed request again up to retries times, waiting retryIntervalSeconds before each.
     */
    public static void get(Context context, String url, Map<String, String> params, DHHttpCallBack<String> callBack,
                           int retries, int retryIntervalSeconds) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The second argument is the pause between retries in milliseconds, so 3 seconds becomes
        // 3000.
        client.setMaxRetriesAndTimeout(retries, retryIntervalSeconds * 1000);
        send(context, client, url, params, callBack, false);
    }

    /**
     * Gives up after timeoutSeconds and returns the HttpClient, whose cookie store later requests
     * may send again.
     */
    public static HttpClient get(Context context, String url, Map<String, String> params, DHHttpCallBack<String> callBack,
                                 int timeoutSeconds) {
        AsyncHttpClient client = new AsyncHttpClient();
        // Seconds become milliseconds here, so 10 gives a 10000 ms limit.
        client.setTimeout(timeoutSeconds * 1000);
        send(context, client, url, params, callBack, false);
        // Returned right after sending, while the request may still be running; its cookie store
        // fills once the answer arrives.
        return client.getHttpClient();
    }

    /**
     * Sends with the cookies of cookieStore, when there is one.
     */
    public static void get(Context context, String url, Map<String, String> params, DHHttpCallBack<String> callBack,
                           CookieStore cookieStore) {
        AsyncHttpClient client = new AsyncHttpClient();
        // A null store is skipped, which leaves the new client just as the plain get overload
        // would build it.
        if (cookieStore != null) {
            client.setCookieStore(cookieStore);
        }
        send(context, client, url, params, callBack, false);
    }

    public static void post(Context context, String url, Map<String, String> params, DHHttpCallBack<String> callBack) {
        send(context, new AsyncHttpClient(), url, params, callBack, true);
    }

    private static void send(Context context, AsyncHttpClient client, String url, Map<String, String> params,
                             final DHHttpCallBack<String> callBack, boolean post) {
        // A null map sends no parameters; otherwise each entry becomes a query parameter for GET
        // or a form field for POST.
        RequestParams requestParams = params == null ? null : new RequestParams(params);
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (callBack != null) {
                    callBack.onSuccess(text(responseBody));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (callBack != null) {
                    // The status code becomes errorNo and the decoded error body becomes strMsg,
                    // so a server's error text reaches the caller.
                    callBack.onFailure(error, statusCode, text(responseBody));
                }
            }
        };
        if (post) {
            client.post(context, url, requestParams, handler);
        } else {
            client.get(context, url, requestParams, handler);
        }
    }

    private static String text(byte[] body) {
        return body == null ? "" : new String(body, StandardCharsets.UTF_8);
    }
}
