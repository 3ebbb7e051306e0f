/*
 * Provides one shared CSRMessageManager instance for the process, fills its session and
 * message-sender fields with their shared instances, and moves its stream callbacks onto
 * background threads. receiveDataStream and dataStreamCompleted are queued as background tasks
 * under the serial key "DATASTREAM", so stream chunks and the completion signal are handled one at
 * a time, in the order they were submitted. processResponse and processPartialResponse do not
 * switch threads; they require the caller to be off the main thread already.
 */
package com.alvafen.app.ble.gateway.csr.command;

import android.content.Context;

import com.alvafen.app.AviOnSession_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CSRMessageManager_ extends CSRMessageManager {
    private static CSRMessageManager_ instance_;
    private Context context_;

    private CSRMessageManager_(Context context) {
        context_ = context;
    }

    /**
     * The first call builds the instance from the application context and wires it, and later
     * calls return that same instance without using their context. The view-change notifier is
     * detached while the instance is built and restored afterwards, so the wiring does not
     * register with whatever notifier is current.
     */
    public static CSRMessageManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new CSRMessageManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        session = AviOnSession_.getInstance_(context_);
        messageSender = DataModelMessageSender_.getInstance_(context_);
    }

    @Override public void dataStreamCompleted(final long deviceId) {
        // Anything thrown by the handler goes to the default uncaught exception handler, so it is
        // not lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("",  0L, "DATASTREAM") {
            @Override public void execute() {
                try {
                    CSRMessageManager_.super.dataStreamCompleted(deviceId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override public void processPartialResponse(final long deviceId, final byte[] data, final int number) {
        // checkBgThread throws if this runs on the main thread, so callers must already be on a
        // worker thread.
        BackgroundExecutor.checkBgThread();
        super.processPartialResponse(deviceId, data, number);
    }

    @Override public void processResponse(final long deviceId, final byte[] data) {
        BackgroundExecutor.checkBgThread();
        super.processResponse(deviceId, data);
    }

    @Override public void receiveDataStream(final long deviceId, final int number, final byte[] data) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("",  0L, "DATASTREAM") {
            @Override public void execute() {
                try {
                    CSRMessageManager_.super.receiveDataStream(deviceId, number, data);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
