package com.alvafen.app;

import android.content.Context;

import com.alvafen.persistence.RoomLocalNotificationsRepository_;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton built from the application context, with the application, the session and the
 * notifications repository injected.
 */
public final class AviOnNotificationsCenter_ extends AviOnNotificationsCenter {

    private Context context_;
    private static AviOnNotificationsCenter_ instance_;

    private AviOnNotificationsCenter_(Context context) {
        context_ = context;
    }

    public static AviOnNotificationsCenter_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Assigned before init_: AviOnSession_ is built at the same time and asks for this one.
            instance_ = new AviOnNotificationsCenter_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        repository = RoomLocalNotificationsRepository_.getInstance_(context_);
    }
}
