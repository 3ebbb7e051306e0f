/*
 * Lazily makes a single AviOnNotificationsManager_ from the application context and copies that
 * context into the bean's context field, which its preference reads use; the first getInstance_
 * call builds it and later calls return it.
 */
package com.alvafen.app;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton built from the application context.
 */
public final class AviOnNotificationsManager_ extends AviOnNotificationsManager {

    private Context context_;
    private static AviOnNotificationsManager_ instance_;

    private AviOnNotificationsManager_(Context context) {
        context_ = context;
    }

    public static AviOnNotificationsManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context, not the caller's, so the singleton never holds an activity.
            instance_ = new AviOnNotificationsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Without this, getPushToken would find context null.
        context = context_;
    }
}
