/*
 * Parses JSON with org.json for untyped objects and fastjson for typed ones; empty input and parse
 * errors both return null.
 */
package com.dh.framework.utils;

import com.alibaba.fastjson.JSON;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON text to objects and back; text that does not parse gives null.
 */
public class DHJsonUtils {

    public static JSONObject fromJson(String json) {
        if (DHTextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        if (DHTextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // Catching RuntimeException covers fastjson's parse errors, so malformed text such as
            // "{" gives null instead of throwing.
            return JSON.parseObject(json, clazz);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }
}
