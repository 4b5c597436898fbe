/*
 * Static helpers that get and put single values in the default shared preferences of the given
 * context. The getters return the supplied default when the key is absent.
 */
package cz.lanrito.octopus.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads and writes single values of the default shared preferences, the same store the settings
 * screens and NetworkHandler use.
 */
public class SharedPreferencesHelper {

    public static int getSharedPreferencesInt(Context context, String key, int defaultValue) {
        // Throws ClassCastException if the key holds a value of another type, such as a boolean.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    public static void putSharedPreferencesInt(Context context, String key, int value) {
        // apply updates memory at once and writes to disk in the background. A read right after it
        // sees the new value, but a crash before the write can lose it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static boolean getSharedPreferencesBoolean(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void putSharedPreferencesBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
