package com.qiniu.util;

import com.google.gson.Gson;

/**
 * JSON encoding and decoding through Gson, so that @SerializedName holds
 */
public final class Json {

    private static final Gson GSON = new Gson();

    private Json() {
    }

    public static String encode(Object obj) {
        return GSON.toJson(obj);
    }

    public static <T> T decode(String json, Class<T> classOfT) {
        return GSON.fromJson(json, classOfT);
    }
}
