/*
 * Loads a channel's platform class by reflection from its name. It also stores the last login
 * type, the sign-in type and the channel id as strings in DHSPUtils preferences, reading the
 * numbers back with -2 as the default.
 */
package com.dh.platform.utils;

import android.content.Context;

import com.dh.framework.exception.DHException;
import com.dh.framework.utils.DHSPUtils;
import com.dh.platform.IDHPlatformUnion;

/**
 * Finds a channel's platform by its name, and keeps the login choices in preferences.
 */
public class PlatformLoader {

    public static IDHPlatformUnion load(String channel) {
        // Does the same as getUnion.
        return getUnion(channel);
    }

    /**
     * com.dh.platform.channel.NAME.DHPlatform2NAME.getInstance(), or null when there is none.
     */
    public static IDHPlatformUnion getUnion(String channel) {
        if (channel == null) {
            return null;
        }
        try {
            // Example: "esoul" loads com.dh.platform.channel.esoul.DHPlatform2esoul, and its
            // static getInstance is then called with a null receiver.
            Class<?> clazz = Class.forName("com.dh.platform.channel." + channel + ".DHPlatform2" + channel);
            return (IDHPlatformUnion) clazz.getMethod("getInstance").invoke(null);
        } catch (Exception e) {
            new DHException(e).log();
            return null;
        }
    }

    /** The login type of the last login, or -2 when there is none. */
    public static int getLastLoginType(Context context) {
        return getInt(context, "lastLoginType");
    }

    public static void saveLastLoginType(Context context, int type) {
        // Stored as a string, then parsed back by getInt.
        DHSPUtils.getInstance(context).setString("lastLoginType", String.valueOf(type));
    }

    /** 6 when the last sign-in was saved to history, -2 when there is none. */
    public static int querySigninType(Context context) {
        return getInt(context, "signinType");
    }

    public static void saveSigninType(Context context, int type) {
        DHSPUtils.getInstance(context).setString("signinType", String.valueOf(type));
    }

    public static void saveChannelId(Context context, int channelId) {
        // Nothing in this class reads this value back.
        DHSPUtils.getInstance(context).setString("channelId", String.valueOf(channelId));
    }

    private static int getInt(Context context, String key) {
        // A key that was never saved yields the default "-2", which parses to -2.
        return Integer.parseInt(DHSPUtils.getInstance(context).getString(key, "-2"));
    }
}
