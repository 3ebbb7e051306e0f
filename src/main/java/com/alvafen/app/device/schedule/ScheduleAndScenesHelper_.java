/*
 * Creates a schedule-and-scenes helper bound to a context: each getInstance_ call builds a new
 * instance and fills its context, application, notifications center, sun-configuration helper and
 * session fields from that context. The three dialog methods are moved onto the main thread so
 * they can be called from background work.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;

import org.androidannotations.api.UiThreadExecutor;

public final class ScheduleAndScenesHelper_
        extends ScheduleAndScenesHelper {

    private Context context_;

    private ScheduleAndScenesHelper_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * No caching: every call returns a separate instance with its own state.
     */
    public static ScheduleAndScenesHelper_ getInstance_(Context context) {
        return new ScheduleAndScenesHelper_(context);
    }

    private void init_() {
        this.context = context_;
        this.application = AviOnApplication_.getInstance();
        this.aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(context_);
        this.sunConfigurationHelper = SunConfigurationHelper_.getInstance_(context_);
        this.session = AviOnSession_.getInstance_(context_);
    }

    /**
     * Replaces the context and runs init_ again, so each collaborator field is obtained anew for
     * the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void showGpsOnDialog() {
        // Posts the superclass dialog to the main thread through UiThreadExecutor; the other two
        // dialog methods follow the same pattern.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ScheduleAndScenesHelper_.super.showGpsOnDialog();
            }
        }, 0L);
    }

    @Override
    public void showLocationPermissionDialog() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ScheduleAndScenesHelper_.super.showLocationPermissionDialog();
            }
        }, 0L);
    }

    @Override
    public void showSunDialog() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ScheduleAndScenesHelper_.super.showSunDialog();
            }
        }, 0L);
    }
}
