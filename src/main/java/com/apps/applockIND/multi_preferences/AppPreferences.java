/*
 * Wraps one SharedPreferences file opened with MODE_MULTI_PROCESS, so the app's processes can read
 * one another's writes.
 */
package com.apps.applockIND.multi_preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named preference file that the app's screens and its services share.
 */
public class AppPreferences {
    private final SharedPreferences preferences;

    public AppPreferences(String name, Context context) {
        preferences = context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    public void putString(String key, String value) {
        // Each put and clear uses its own editor and applies asynchronously, so separate puts are
        // not one atomic change.
        preferences.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
