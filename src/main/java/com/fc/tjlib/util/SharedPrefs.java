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
}
