/*
 * Stores string values in a single private preference file, which is opened through the
 * application instance on each call. This lets code without a Context read and write it, and every
 * write is committed synchronously.
 */
package com.alvafen.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvafen.app.AviOnApplication;

/**
 * The app's own preference file, reached without a context.
 */
public final class SharedPreferencesUtils {

    private static final String PREFERENCES_NAME = "com.alvafen.preferences";

    private SharedPreferencesUtils() {
    }

    /**
     * Needs the application instance to exist before any call.
     */
    private static SharedPreferences preferences() {
        return AviOnApplication.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean hasKey(String key) {
        return preferences().contains(key);
    }

    /** The stored value, or null when there is none. */
    public static String loadPreference(String key) {
        return preferences().getString(key, null);
    }

    public static String loadPreference(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void savePreference(String key, String value) {
        // commit writes to disk before returning, so a load right after sees the value, and a call
        // on the main thread waits for the disk.
        preferences().edit().putString(key, value).commit();
    }

    public static void removePreference(String key) {
        // Removing a key that is not stored changes nothing.
        preferences().edit().remove(key).commit();
    }
}
