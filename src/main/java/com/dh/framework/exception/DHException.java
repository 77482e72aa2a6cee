/*
 * Wraps a caught exception so that its cause's stack trace can be written to the SDK log.
 */
package com.dh.framework.exception;

import com.dh.logsdk.log.Log;

public class DHException extends Exception {
    public DHException(Throwable cause) {
        super(cause);
    }

    public void log() {
        Log.e(android.util.Log.getStackTraceString(getCause()));
    }
}
