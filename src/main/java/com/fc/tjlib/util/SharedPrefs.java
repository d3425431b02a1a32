package com.fc.tjlib.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fc.tjlib.base.ContextHolder;

/**
 * The app's one preference file, reached through ContextHolder's context.
 */
public class SharedPrefs {
    private static final String NAME = "tjlib_prefs";
    private static SharedPrefs instance;
    private final Context context;
    private final SharedPreferences prefs;

    private SharedPrefs(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * A new context (the application started again) gets a new instance.
     */
    public static synchronized SharedPrefs getInstance() {
        Context context = ContextHolder.getContext();
        if (instance == null || instance.context != context) {
            instance = new SharedPrefs(context);
        }
        return instance;
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /**
     * Reads a value of the default's type (String, Integer, Long or Boolean).
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T def) {
        if (def instanceof Boolean) {
            return (T) Boolean.valueOf(prefs.getBoolean(key, (Boolean) def));
        } else if (def instanceof Integer) {
            return (T) Integer.valueOf(prefs.getInt(key, (Integer) def));
        } else if (def instanceof Long) {
            return (T) Long.valueOf(prefs.getLong(key, (Long) def));
        }
        return (T) prefs.getString(key, def == null ? null : String.valueOf(def));
    }

    /**
     * Stores a value under the type it has (String, Integer, Long or Boolean).
     */
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, value == null ? null : String.valueOf(value));
        }
        editor.apply();
    }
}
