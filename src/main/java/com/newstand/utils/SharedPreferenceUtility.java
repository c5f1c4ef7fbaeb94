/*
 * Wraps one private preferences file; each getInstance call makes a new wrapper, but Android hands
 * every one the same preferences object for that name, and apply updates it in memory at once
 * before writing to disk, so reads see earlier writes.
 */
package com.newstand.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's shared preferences.
 */
public class SharedPreferenceUtility {

    private final SharedPreferences preferences;

    private SharedPreferenceUtility(Context context) {
        preferences = context.getSharedPreferences("newstand_preferences", Context.MODE_PRIVATE);
    }

    public static SharedPreferenceUtility getInstance(Context context) {
        return new SharedPreferenceUtility(context);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }
}
