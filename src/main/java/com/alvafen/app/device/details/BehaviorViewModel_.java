/*
 * Extends BehaviorViewModel in two ways: its application, session and locationService fields are
 * filled from accessors bound to a Context, and saveBehavior is moved onto a background thread
 * through BackgroundExecutor.
 */
package com.alvafen.app.device.details;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.domain.Behavior;
import com.alvafen.domain.ItemLocator;

import org.androidannotations.api.BackgroundExecutor;

public final class BehaviorViewModel_
        extends BehaviorViewModel {

    private Context context_;

    private BehaviorViewModel_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Builds a fresh instance on every call, so two callers never share one.
     */
    public static BehaviorViewModel_ getInstance_(Context context) {
        return new BehaviorViewModel_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
    }

    /**
     * Swaps the context and re-runs init_, so all three fields are fetched again for the new
     * context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void saveBehavior(final Behavior behavior, final ItemLocator controllerLocator) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                // Anything thrown by the base save goes to the default uncaught exception handler
                // rather than being lost inside the worker task.
                try {
                    BehaviorViewModel_.super.saveBehavior(behavior, controllerLocator);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
