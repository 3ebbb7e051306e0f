/*
 * Creates the launcher once, holding the application context. init_ fills six strings read from
 * resources, then the application, session, overlay dialog helper and notifications center beans,
 * and finally calls afterInject. Later getInstance_ calls return the same object, so the strings
 * keep the values they were resolved to on first use.
 */
package com.alvafen.app.group;

import android.content.Context;
import android.content.res.Resources;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.common.OverlayDialogHelper_;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton of GroupRepairLauncher, built from the application context on first use.
 */
public final class GroupRepairLauncher_ extends GroupRepairLauncher {

    private Context context_;
    private static GroupRepairLauncher_ instance_;

    private GroupRepairLauncher_(Context context) {
        context_ = context;
    }

    public static GroupRepairLauncher_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new GroupRepairLauncher_(context.getApplicationContext());
            // init_ runs while the notifier is null, so the beans it builds are created outside
            // any screen's notifier.
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // The strings come from the application context's resources, as they stood when the
        // singleton was created.
        Resources resources_ = context_.getResources();
        groupRepair = resources_.getString(R.string.group_repair);
        groupRepairDetail = resources_.getString(R.string.saving_message);
        groupRepairProgress = resources_.getString(R.string.group_repair_repairing);
        groupRepairFailTitle = resources_.getString(R.string.group_repair_error);
        groupRepairSuccess = resources_.getString(R.string.group_repair_success);
        groupRepairFailMessage = resources_.getString(R.string.save_message_fails);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(context_);
        aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(context_);
        // afterInject is called last, so it runs with every string and bean above already set.
        afterInject();
    }
}
