/*
 * Keeps one lazily created gateway instance per process, built on the application context, and
 * hands it to every caller.
 */
package com.alvafen.app.ble.gateway;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GenymotionServiceGateway_
    extends GenymotionServiceGateway {

    private static GenymotionServiceGateway_ instance_;
    private Context context_;

    private GenymotionServiceGateway_(Context context) {
        context_ = context;
    }

    public static GenymotionServiceGateway_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier onViewChangedNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            // Storing the application context rather than the one passed in keeps the singleton
            // from holding a shorter-lived context such as an Activity.
            instance_ = new GenymotionServiceGateway_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        }
        return instance_;
    }

    private void init_() {
    }

}
