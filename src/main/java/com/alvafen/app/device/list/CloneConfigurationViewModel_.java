/*
 * Creates a CloneConfigurationViewModel with its collaborators filled from a Context. It also
 * moves the actual cloning onto a background thread. The constructor and rebind both run init_, so
 * every dependency is fetched for whichever context is current. Callers such as
 * CloneConfigurationActivity_ get a separate instance from each getInstance_ call.
 */
package com.alvafen.app.device.list;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.app.device.details.CreeBacklightControllerDetailsViewModel_;
import com.alvafen.app.device.details.EcoControllerDetailsViewModel_;
import com.alvafen.app.device.details.McWongControllerDetailsViewModel_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.domain.Controller;
import com.alvafen.persistence.FirmwareManager_;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;

/**
 * Injecting subclass of CloneConfigurationViewModel (a new instance per call); the copy runs on a
 * background thread.
 */
public final class CloneConfigurationViewModel_ extends CloneConfigurationViewModel {

    /**
     * This is the context used for fetching beans. It is replaced by rebind.
     */
    private Context context_;

    private CloneConfigurationViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static CloneConfigurationViewModel_ getInstance_(Context context) {
        return new CloneConfigurationViewModel_(context);
    }

    /**
     * Every dependency is fetched again on each call. rebind therefore refreshes all of them, not
     * just the context.
     */
    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
        firmwareManager = FirmwareManager_.getInstance_(context_);
        ecoControllerDetailsViewModel = EcoControllerDetailsViewModel_.getInstance_(context_);
        mcWongControllerDetailsViewModel = McWongControllerDetailsViewModel_.getInstance_(context_);
        creeBacklightControllerDetailsViewModel = CreeBacklightControllerDetailsViewModel_.getInstance_(context_);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(context_);
    }

    /**
     * Rebinding to a new context, for example after the activity is recreated, repeats the whole
     * injection against that context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void cloneConfiguration(final List<? extends Controller> controllersSelection) {
        // This call returns at once. The background task keeps the same list reference and reads
        // it after this method has returned.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    CloneConfigurationViewModel_.super.cloneConfiguration(controllersSelection);
                } catch (Throwable e) {
                    // Exceptions from the inherited cloneConfiguration go to the default
                    // uncaught-exception handler instead of being lost on the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
