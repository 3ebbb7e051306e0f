/*
 * Holds one process-wide ScheduleRepairLauncher, built on the first getInstance_ call with the
 * application context and returned to every later caller; init_ fills its collaborators and then
 * calls afterInject.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.common.OverlayDialogHelper_;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton (application scope) of ScheduleRepairLauncher.
 */
public final class ScheduleRepairLauncher_
        extends ScheduleRepairLauncher {

    private Context context_;
    private static ScheduleRepairLauncher_ instance_;

    private ScheduleRepairLauncher_(Context context) {
        context_ = context;
    }

    public static ScheduleRepairLauncher_ getInstance_(Context context) {
        if (instance_ == null) {
            // With no notifier current while the singleton and its collaborators are built, none
            // of them registers view listeners on an activity being created.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context outlives any Activity, so the singleton does not keep the
            // caller's Activity alive.
            instance_ = new ScheduleRepairLauncher_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        this.aviOnApplication = AviOnApplication_.getInstance();
        this.aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(context_);
        this.session = AviOnSession_.getInstance_(context_);
        this.scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(context_);
        this.overlayDialogHelper = OverlayDialogHelper_.getInstance_(context_);
        afterInject();
    }
}
