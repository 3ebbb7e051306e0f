/*
 * Lazily creates one shared LocationsManager_ bound to the application context and moves save()
 * onto BackgroundExecutor. The save therefore returns before the work is done, and any Throwable
 * goes to the default uncaught-exception handler.
 */
package com.alvafen.persistence;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LocationsManager_
    extends LocationsManager
{

    private static LocationsManager_ instance_;
    private Context context_;

    private LocationsManager_(Context context) {
        context_ = context;
    }

    /**
     * The first call creates the singleton; later calls ignore their context. The view-change
     * notifier is set to null during init_ and restored afterwards, so construction does not
     * register with a caller's views.
     */
    public static LocationsManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new LocationsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

    @Override
    public void save() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LocationsManager_.super.save();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
