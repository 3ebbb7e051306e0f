package com.alvafen.app.LocationService;

import android.content.Context;

import com.alvafen.app.AviOnSession_;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton built from the application context, with the session injected.
 */
public final class LocationService_ extends LocationService {

    private Context context_;
    private static LocationService_ instance_;

    private LocationService_(Context context) {
        context_ = context;
    }

    public static LocationService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Assigned before init_: the session is built at the same time and asks for this one.
            instance_ = new LocationService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
        session = AviOnSession_.getInstance_(context_);
        afterInject();
    }
}
