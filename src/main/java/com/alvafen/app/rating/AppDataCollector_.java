package com.alvafen.app.rating;

import android.content.Context;

import com.alvafen.radar.TrackEventExecutor_;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton built from the application context, with its two beans injected.
 */
public final class AppDataCollector_ extends AppDataCollector {

    private Context context_;
    private static AppDataCollector_ instance_;

    private AppDataCollector_(Context context) {
        context_ = context;
    }

    public static AppDataCollector_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Assigned before init_ so that a nested getInstance_ during injection gets this one.
            instance_ = new AppDataCollector_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        trackEventExecutor = TrackEventExecutor_.getInstance_(context_);
        appDataManager = AppDataManager_.getInstance_(context_);
    }
}
