/*
 * The first getInstance_ call creates the one FavoriteManager with the application context. Later
 * calls return that same object, whatever context they pass.
 */
package com.alvafen.app.favorites;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton built from the application context; it has nothing to inject.
 */
public final class FavoriteManager_ extends FavoriteManager {

    private Context context_;
    private static FavoriteManager_ instance_;

    private FavoriteManager_(Context context) {
        context_ = context;
    }

    public static FavoriteManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The notifier is set to null while constructing, so the singleton's creation is not
            // tied to the notifier of whichever screen is current.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new FavoriteManager_(context.getApplicationContext());
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }
}
