/*
 * Supplies one shared RabGateway instance for the process and sets its application and session
 * fields on first use.
 */
package com.alvafen.app.ble.gateway.rab;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RabGateway_ extends RabGateway {
    private static RabGateway_ instance_;
    private Context context_;

    private RabGateway_(Context context) {
        context_ = context;
    }

    /**
     * Only the first call builds and wires the instance from the application context, with the
     * notifier detached meanwhile and then restored. Later calls return the same object.
     */
    public static RabGateway_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new RabGateway_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
    }
}
