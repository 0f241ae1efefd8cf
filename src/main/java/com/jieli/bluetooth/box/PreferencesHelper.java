/*
 * Gives the app one private SharedPreferences file and a helper that writes a boolean into it.
 * apply() returns at once and saves in the background, while reads through the same preferences
 * object already see the new value.
 */
package com.jieli.bluetooth.box;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings, kept in one private preferences file.
 */
public class PreferencesHelper {
    private static final String PREFERENCES_NAME = "jl_bluetooth_box";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void putBooleanValue(Context context, String key, boolean value) {
        getSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
