/*
 * Posts crash uploads through one static AsyncHttpClient shared by every call, unlike DHHttpUtils,
 * which builds a client per request.
 */
package com.dh.mobile.crash.handler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HttpClientUtil {
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(url, params, responseHandler);
    }
}
