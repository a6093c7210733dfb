package com.lenovo.connect2.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The one Gson of the application: it writes and reads only fields marked @Expose.
 */
public final class GsonManager {
    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private GsonManager() {
    }

    public static Gson getGson() {
        return gson;
    }

    /**
     * T is unchecked, as MessageConvert.fromBytes hands on its own unchecked T.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String json, Class<?> clazz) {
        return (T) gson.fromJson(json, clazz);
    }
}
