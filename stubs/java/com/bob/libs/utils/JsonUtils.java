// Stands in for the com.bob.libs helper library, written from the app's callers.
package com.bob.libs.utils;

import com.google.gson.Gson;

public class JsonUtils {
    private static final Gson GSON = new Gson();

    public static <T> T JSONToObj(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }

    public static String objectToJson(Object obj) {
        return GSON.toJson(obj);
    }
}
