/*
 * Gives CountdownService its session before the base onCreate runs, and builds intents aimed at
 * this subclass, so the started or bound service is the one whose session field is set.
 */
package com.alvafen.app.countdown;

import android.content.Context;

import com.alvafen.app.AviOnSession_;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class CountdownService_ extends CountdownService {

    @Override
    public void onCreate() {
        init_();
        super.onCreate();
    }

    /**
     * The session is the only bean here; CountdownService checks it for null, so an instance
     * created without this step still runs but finds no current location.
     */
    private void init_() {
        session = AviOnSession_.getInstance_(this);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static class IntentBuilder_ extends ServiceIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, CountdownService_.class);
        }
    }
}
