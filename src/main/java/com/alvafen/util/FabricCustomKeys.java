/*
 * Tags crash reports with fixed Crashlytics custom keys for the Android ID, last known device id,
 * last update time and server URL, and sets the user's email as the user id.
 */
package com.alvafen.util;

import com.alvafen.domain.User;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FabricCustomKeys {
    private static String CRASHLYTICS_KEY_ANDROID_ID = "Android ID";
    private static String CRASHLYTICS_KEY_DEVICE_ID = "Last known device id";
    private static String CRASHLYTICS_KEY_LAST_UPDATE = "Last update time";
    private static String CRASHLYTICS_KEY_SERVER_URL = "Server URL";
    public static void setAndroidID(String id) {
        FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_ANDROID_ID, id);
    }
    
    public static void setDeviceID(long id) {
        FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_DEVICE_ID, id);
    }
    
    public static void setLastUpdate(long lastUpdate) {
        FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_LAST_UPDATE, lastUpdate);
    }
    
    public static void setServerURL(String server) {
        FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_SERVER_URL, server);
    }
    
    /**
     * Uses the email only while the user is authenticated; otherwise it passes null to clear any
     * user id set earlier.
     */
    public static void setupEmail() {
        if (User.getInstance().isAuthenticated()) {
            FirebaseCrashlytics.getInstance().setUserId(User.getInstance().getEmail());
        } else {
            FirebaseCrashlytics.getInstance().setUserId(null);
        }
    }
}
