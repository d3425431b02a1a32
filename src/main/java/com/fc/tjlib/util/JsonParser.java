package com.fc.tjlib.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONObject;

/**
 * Fills a model's fields (nested classes, arrays and lists too) from JSON, by key name.
 */
public class JsonParser {
    private static final Gson gson = new Gson();

    /**
     * Returns null when the text is empty or does not fit the type.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static <T> T fromJson(JSONObject json, Class<T> type) {
        return json == null ? null : fromJson(json.toString(), type);
    }
}
