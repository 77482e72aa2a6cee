/*
 * A global switch, mutable at runtime, for crash upload debug output.
 */
package com.dh.mobile.crash.util;

public class Constants {
    /** Prints each file and answer of the crash upload. */
    public static boolean DEBUG = false;
}
