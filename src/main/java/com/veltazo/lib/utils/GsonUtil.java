package com.veltazo.lib.utils;

import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * JSON to model classes and back, by field name.
 */
public class GsonUtil {
    private static final Gson GSON = new Gson();

    /**
     * Null for empty or unparsable text.
     */
    public static Object toModel(String json, Class<?> cls) {
        if (TextUtils.isEmpty(json)) return null;
        try {
            return GSON.fromJson(json, cls);
        } catch (Exception e) {
            Log.printException(e);
            return null;
        }
    }

    public static String toJson(Object model) {
        return GSON.toJson(model);
    }
}
