/*
 * Fastjson-mapped holder of server answers that copies the relevant part into preferences through
 * DHSigninCfg. saveInitInfo reads the already parsed app list; savePayTypes parses its own answer
 * text.
 */
package com.dh.platform.channel.dh.entities;

import android.content.Context;

import com.dh.framework.utils.DHJsonUtils;
import com.dh.platform.channel.dh.DHSigninCfg;

import java.util.List;

/**
 * The server's app configs, {"result":1,"data":[{"appid":1001,"oauth":["esoul","guest"]}]}, and
 * its pay-type answer, {"result":1,"paytype":[1,2]}: what the next init reads from preferences.
 */
public class DHSigninInit {
    public int result;
    public List<AppCfg> data;

    public static class AppCfg {
        public int appid;
        public List<String> oauth;
    }

    public static class PayTypes {
        public int result;
        public List<Integer> paytype;
    }

    /** Saves the login channel names of app appId as a JSON array, ["esoul","guest"]. */
    public void saveInitInfo(Context context, int appId) {
        // Only result 1 counts as success; any other value or a missing list saves nothing, so the
        // stored value stays as it was.
        if (1 != result || null == data) {
            return;
        }
        for (AppCfg cfg : data) {
            if (null != cfg && cfg.appid == appId && null != cfg.oauth) {
                DHSigninCfg.saveOauthValue(context, DHJsonUtils.toJson(cfg.oauth));
                // Stops at the first matching app, so a later entry with the same appid is
                // ignored.
                return;
            }
        }
    }

    /** Saves the pay types of the answer comma-separated, "1,2". */
    public void savePayTypes(Context context, String answer) {
        PayTypes types = DHJsonUtils.fromJson(answer, PayTypes.class);
        // An unparsable answer, a result other than 1 or an empty list leaves the stored pay types
        // untouched.
        if (null == types || 1 != types.result || null == types.paytype || types.paytype.isEmpty()) {
            return;
        }
        StringBuilder joined = new StringBuilder();
        for (Integer type : types.paytype) {
            if (joined.length() > 0) {
                joined.append(",");
            }
            joined.append(type);
        }
        DHSigninCfg.savePayType(context, joined.toString());
    }
}
