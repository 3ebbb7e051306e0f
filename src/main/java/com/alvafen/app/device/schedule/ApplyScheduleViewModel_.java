/*
 * Subclass of the view model whose factory returns a new instance on each call. init_ fills the
 * application, session, location service, schedule helper and permissions fields from the given
 * context. saveChanges, updateSchedule and updateScheduleOnGateway return at once and run the
 * parent's code on a background executor. Any throwable goes to the default uncaught-exception
 * handler.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.domain.OperableItem;

import java.util.Set;

import org.androidannotations.api.BackgroundExecutor;

public final class ApplyScheduleViewModel_
        extends ApplyScheduleViewModel {

    private Context context_;

    private ApplyScheduleViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static ApplyScheduleViewModel_ getInstance_(Context context) {
        return new ApplyScheduleViewModel_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(context_);
        permissionsManager = PermissionsManager_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void saveChanges() {
        // Shares the serial id with updateSchedule, so the executor runs these tasks one at a
        // time, in the order they were submitted.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "applyScheduleChanges") {
            @Override
            public void execute() {
                try {
                    ApplyScheduleViewModel_.super.saveChanges();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void updateSchedule(final OperableItem operableItem, final boolean selected) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "applyScheduleChanges") {
            @Override
            public void execute() {
                try {
                    ApplyScheduleViewModel_.super.updateSchedule(operableItem, selected);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void updateScheduleOnGateway(final Set<OperableItem> addedOperableItems, final Set<OperableItem> removedOperableItems) {
        // An empty serial id means this task is not queued behind the applyScheduleChanges tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ApplyScheduleViewModel_.super.updateScheduleOnGateway(addedOperableItems, removedOperableItems);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
