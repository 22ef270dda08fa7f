/*
 * Shares one Gson instance for turning objects into JSON text and back; the caller passes the
 * Type, so generic types keep their type parameters.
 */
package com.tortatix.sdk.core.net;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public final class JsonUtil {
    private static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    public static String toJson(Object obj, Type type) {
        return GSON.toJson(obj, type);
    }

    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }
}
