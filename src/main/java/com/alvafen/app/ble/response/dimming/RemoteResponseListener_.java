/*
 * Lazily created singleton subclass of the remote listener. getInstance_ builds it once with the
 * application context and returns that same instance on later calls. It injects nothing, since the
 * listener has no injected fields.
 */
package com.alvafen.app.ble.response.dimming;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RemoteResponseListener_ extends RemoteResponseListener {
    private static RemoteResponseListener_ instance_;
    private Context context_;

    private RemoteResponseListener_(Context context) {
        context_ = context;
    }

    public static RemoteResponseListener_ getInstance_(Context context) {
        if (instance_ == null) {
            // Sets the view notifier aside during construction and restores it afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new RemoteResponseListener_(context.getApplicationContext());
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }
}
