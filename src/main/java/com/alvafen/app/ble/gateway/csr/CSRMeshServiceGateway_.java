/*
 * Builds one CSRMeshServiceGateway shared across the process and fills its collaborators.
 * getInstance_ creates it once from the application context, then init_ sets context, session,
 * bleIssuesSolver, trackEventExecutor, messageManager and permissionsManager before calling
 * afterInject; later calls return the same object whatever context they pass.
 * sendUnclaimOnNodeAdvertiser hands the superclass's work to a background task that starts after
 * 500 ms.
 */
package com.alvafen.app.ble.gateway.csr;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.ble.Bridge.BLEIssuesSolver_;
import com.alvafen.app.ble.gateway.csr.command.CSRMessageManager_;
import com.alvafen.radar.TrackEventExecutor_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CSRMeshServiceGateway_ extends CSRMeshServiceGateway {
    private static CSRMeshServiceGateway_ instance_;
    private Context context_;

    private CSRMeshServiceGateway_(Context context) {
        context_ = context;
    }

    public static CSRMeshServiceGateway_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current notifier is swapped out while the instance is built and injected, then
            // the previous one is put back.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new CSRMeshServiceGateway_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
        session = AviOnSession_.getInstance_(context_);
        bleIssuesSolver = BLEIssuesSolver_.getInstance_(context_);
        trackEventExecutor = TrackEventExecutor_.getInstance_(context_);
        messageManager = CSRMessageManager_.getInstance_(context_);
        permissionsManager = PermissionsManager_.getInstance_(context_);
        afterInject();
    }

    @Override
    protected void sendUnclaimOnNodeAdvertiser(final short targetId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500L, "") {
            @Override
            public void execute() {
                try {
                    CSRMeshServiceGateway_.super.sendUnclaimOnNodeAdvertiser(targetId);
                } catch (Throwable e) {
                    // A throwable from the delayed task goes to the default uncaught-exception
                    // handler rather than vanishing inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
