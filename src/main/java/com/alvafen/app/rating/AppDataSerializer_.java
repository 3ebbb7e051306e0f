/*
 * Keeps one process-wide serializer, built lazily on the application context the first time
 * getInstance_ is called. There is nothing to inject, so no init step follows the constructor.
 */
package com.alvafen.app.rating;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton serializer of the rating data; it has nothing to inject.
 */
public final class AppDataSerializer_ extends AppDataSerializer {

    private Context context_;
    private static AppDataSerializer_ instance_;

    private AppDataSerializer_(Context context) {
        context_ = context;
    }

    public static AppDataSerializer_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Later calls return this instance, whatever context they pass.
            instance_ = new AppDataSerializer_(context.getApplicationContext());
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }
}
