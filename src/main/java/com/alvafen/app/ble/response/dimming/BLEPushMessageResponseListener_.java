/*
 * Lazily created singleton subclass that wires the session into the push listener. On first call
 * getInstance_ builds it with the application context and injects the session. Later calls return
 * the same instance.
 */
package com.alvafen.app.ble.response.dimming;

import android.content.Context;

import com.alvafen.app.AviOnSession_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BLEPushMessageResponseListener_ extends BLEPushMessageResponseListener {
    private static BLEPushMessageResponseListener_ instance_;
    private Context context_;

    private BLEPushMessageResponseListener_(Context context) {
        context_ = context;
    }

    public static BLEPushMessageResponseListener_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view notifier is set aside while the bean is built and restored
            // afterwards, so construction runs with none in place.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept rather than the caller's, so the singleton never
            // holds on to an activity.
            instance_ = new BLEPushMessageResponseListener_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // The session is the only injected field; findItem in the parent depends on it to reach
        // the current location.
        session = AviOnSession_.getInstance_(context_);
    }
}
