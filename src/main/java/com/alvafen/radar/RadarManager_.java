/*
 * Supplies the one RadarManager the app shares: getInstance_ builds it on the first call, using
 * the application context, and returns that same object on every later call.
 */
package com.alvafen.radar;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RadarManager_
    extends RadarManager
{

    private Context context_;
    private static RadarManager_ instance_;

    private RadarManager_(Context context) {
        context_ = context;
    }

    public static RadarManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view notifier is cleared while the bean is built and put back afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new RadarManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
