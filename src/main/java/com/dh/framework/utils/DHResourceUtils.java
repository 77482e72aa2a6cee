/*
 * Resolves resource ids from a name, a type and the app's package name, so SDK code needs no
 * compiled R references; a missing name yields id 0.
 */
package com.dh.framework.utils;

import android.content.Context;

/**
 * Resources looked up by name in the application's package.
 */
public class DHResourceUtils {

    public static int getId(String name, String type, Context context) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** The string, or "" when there is none of that name. */
    public static String getString(String name, Context context) {
        int id = getId(name, "string", context);
        // Id 0 means getIdentifier found nothing, and calling getString with it would throw, hence
        // the check.
        return id == 0 ? "" : context.getString(id);
    }

    public static int getLayout(String name, Context context) {
        return getId(name, "layout", context);
    }

    public static int getDrawable(String name, Context context) {
        return getId(name, "drawable", context);
    }
}
