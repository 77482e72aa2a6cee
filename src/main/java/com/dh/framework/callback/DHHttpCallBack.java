/*
 * Base callback with an empty success and a logged failure; subclasses override what they need,
 * and errorNo carries the HTTP status.
 */
package com.dh.framework.callback;

import com.dh.logsdk.log.Log;

/**
 * Answer of a DHHttpUtils request, called on the main thread.
 */
public class DHHttpCallBack<T> {
    public void onSuccess(T t) {
    }

    public void onFailure(Throwable t, int errorNo, String strMsg) {
        Log.e("http failure, errorNo:" + errorNo + ", strMsg:" + strMsg + ", " + t);
    }
}
