/*
 * Builds the single TrackEventExecutor on first request, wires its context, session, radar manager
 * and radar REST client, and runs uploadData off the calling thread.
 */
package com.alvafen.radar;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.rest.RadarAPI_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TrackEventExecutor_
    extends TrackEventExecutor
{

    private Context context_;
    private static TrackEventExecutor_ instance_;

    private TrackEventExecutor_(Context context) {
        context_ = context;
    }

    public static TrackEventExecutor_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new TrackEventExecutor_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * These assignments must come before any upload, since uploadData uses the context, the
     * manager and the client.
     */
    private void init_() {
        context = context_;
        session = AviOnSession_.getInstance_(context_);
        radarManager = RadarManager_.getInstance_(context_);
        radarRestClient = new RadarAPI_(context_);
    }

    @Override
    public void uploadData() {
        // Tasks that share the "radar-event" serial run one at a time, so uploads do not overlap;
        // the call itself returns at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "radar-event") {

            @Override
            public void execute() {
                try {
                    TrackEventExecutor_.super.uploadData();
                } catch (final Throwable e) {
                    // A throwable from the upload is handed to the default uncaught-exception
                    // handler together with the current thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
