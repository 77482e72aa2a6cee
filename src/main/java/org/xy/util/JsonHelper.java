/*
 * Reads JSON object text through org.json and answers with a fallback instead of throwing: an
 * empty string for a single key, or null for the whole map.
 */
package org.xy.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    /** The value of key in the JSON object text, as a string; "" when absent or not JSON. */
    public static String getValueFromJson(String key, String json) {
        try {
            // optString turns a value that is not a string into text, so a number 7 comes back as
            // "7".
            return new JSONObject(json).optString(key, "");
        } catch (JSONException | NullPointerException e) {
            return "";
        }
    }

    /** The JSON object text as a Map, or null when it is not a JSON object. */
    public static Map<String, Object> parseJSON2Map(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            Map<String, Object> map = new HashMap<String, Object>();
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values are kept as org.json gives them, so nested objects and arrays stay
                // JSONObject or JSONArray rather than becoming maps or lists.
                map.put(key, obj.get(key));
            }
            return map;
        } catch (JSONException | NullPointerException e) {
            // Callers must check for null, which is returned instead of an empty map for text that
            // is not an object.
            return null;
        }
    }
}
