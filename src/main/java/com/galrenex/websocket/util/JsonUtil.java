package com.galrenex.websocket.util;

import org.json.JSONObject;

/**
 * Typed reads from websocket messages.
 */
public class JsonUtil {

    /**
     * The value under key as a long (a number or a numeric string), or defaultValue when the key
     * is absent, null or not numeric.
     */
    public static Long getLong(JSONObject jsonObject, String key, Long defaultValue) {
        if (jsonObject == null || !jsonObject.has(key) || jsonObject.isNull(key)) {
            return defaultValue;
        }
        return jsonObject.optLong(key, defaultValue);
    }
}
