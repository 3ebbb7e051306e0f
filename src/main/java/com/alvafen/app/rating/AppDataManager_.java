package com.alvafen.app.rating;

import android.content.Context;

/**
 * A new manager for every getInstance_ call; it has nothing to inject.
 */
public final class AppDataManager_ extends AppDataManager {

    private Context context_;

    private AppDataManager_(Context context) {
        context_ = context;
        init_();
    }

    public static AppDataManager_ getInstance_(Context context) {
        return new AppDataManager_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
