/*
 * One callback through which every SDK operation reports its outcome and data text.
 */
package com.dh.callback;

/**
 * Result of an SDK call: requestCode names the call (1 login, 2 pay, 3 exit, 4 logout, ...),
 * resultCode 0 is success.
 */
public interface IDHSDKCallback {
    void onDHSDKResult(int requestCode, int resultCode, String data);
}
