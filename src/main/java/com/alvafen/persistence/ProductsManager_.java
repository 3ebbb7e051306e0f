/*
 * Lazily creates one shared ProductsManager_ bound to the application context. It wires the
 * session, a FirmwareManager_ and a REST client, and runs checkForFirmware on BackgroundExecutor
 * after a delay.
 */
package com.alvafen.persistence;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProductsManager_
    extends ProductsManager
{

    private Context context_;
    private static ProductsManager_ instance_;

    private ProductsManager_(Context context) {
        context_ = context;
    }

    /**
     * The first call builds the singleton, with the view-change notifier set to null during init_.
     * Because it is built once, the FirmwareManager_ created in init_ is also created once.
     */
    public static ProductsManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ProductsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        aviOnSession = AviOnSession_.getInstance_(context_);
        firmwareManager = FirmwareManager_.getInstance_(context_);
        myRestClient = new RestAPI_(context_);
    }

    @Override
    protected void checkForFirmware() {
        // The 1000 ms delay matches the annotation's delay = 1000. Throwables go to the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {


            @Override
            public void execute() {
                try {
                    ProductsManager_.super.checkForFirmware();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
