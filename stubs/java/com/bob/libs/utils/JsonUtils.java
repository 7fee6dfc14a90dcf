// Stands in for the com.bob.libs helper library, written from the app's callers.
package com.bob.libs.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JsonUtils {
    private static final String TAG = "JsonUtils";
    private static final Gson GSON = new Gson();

    /**
     * Returns null when the text is not valid JSON for the class.
     */
    public static <T> T JSONToObj(String json, Class<T> cls) {
        try {
            return GSON.fromJson(json, cls);
        } catch (JsonParseException e) {
            LoggerUtils.e(TAG, "JSONToObj failed: " + e);
            return null;
        }
    }

    public static String objectToJson(Object obj) {
        return GSON.toJson(obj);
    }
}
