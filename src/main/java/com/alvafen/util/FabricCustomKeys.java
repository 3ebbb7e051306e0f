package com.alvafen.util;

import com.alvafen.domain.User;
import com.google.firebase.crashlytics.c_2;

public class FabricCustomKeys {
    private static String CRASHLYTICS_KEY_ANDROID_ID = "Android ID";
    private static String CRASHLYTICS_KEY_DEVICE_ID = "Last known device id";
    private static String CRASHLYTICS_KEY_LAST_UPDATE = "Last update time";
    private static String CRASHLYTICS_KEY_SERVER_URL = "Server URL";
    public static void setAndroidID(String id) {
        c_2.a().g(CRASHLYTICS_KEY_ANDROID_ID, id);
    }
    
    public static void setDeviceID(long id) {
        c_2.a().f(CRASHLYTICS_KEY_DEVICE_ID, id);
    }
    
    public static void setLastUpdate(long lastUpdate) {
        c_2.a().f(CRASHLYTICS_KEY_LAST_UPDATE, lastUpdate);
    }
    
    public static void setServerURL(String server) {
        c_2.a().g(CRASHLYTICS_KEY_SERVER_URL, server);
    }
    
    public static void setupEmail() {
        if (User.getInstance().isAuthenticated()) {
            c_2.a().h(User.getInstance().getEmail());
        } else {
            c_2.a().h(null);
        }
    }
}
