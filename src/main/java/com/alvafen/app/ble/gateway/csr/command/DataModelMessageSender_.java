/*
 * Supplies one shared DataModelMessageSender instance, sets its application and session fields,
 * and makes send run on the main thread.
 */
package com.alvafen.app.ble.gateway.csr.command;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DataModelMessageSender_ extends DataModelMessageSender {
    private static DataModelMessageSender_ instance_;
    private Context context_;

    private DataModelMessageSender_(Context context) {
        context_ = context;
    }

    public static DataModelMessageSender_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new DataModelMessageSender_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * The application and session must be assigned before init, because init hands the application
     * to the advertiser.
     */
    private void init_() {
        context = AviOnApplication_.getInstance();
        aviOnSession = AviOnSession_.getInstance_(context_);
        init();
    }

    @Override public void send(final CSRMessage message) {
        // The send is posted to the main-thread queue with no delay and this method returns at
        // once, so the caller gets no result and no exception from the send itself.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override public void run() {
                DataModelMessageSender_.super.send(message);
            }
        }, 0L);
    }
}
