/*
 * Supplies McWongControllerDetailsViewModel with its dependencies and runs its two long operations
 * off the calling thread. getInstance_ builds a new instance on each call. The constructor and
 * rebind both run init_, which fetches the application, session, location service, hardware
 * descriptor helper and firmware manager for the current context. readControllerConfiguration and
 * saveChanges hand their superclass work to BackgroundExecutor and return at once.
 */
package com.alvafen.app.device.details;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.persistence.FirmwareManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class McWongControllerDetailsViewModel_
        extends McWongControllerDetailsViewModel {

    private Context context_;

    private McWongControllerDetailsViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static McWongControllerDetailsViewModel_ getInstance_(Context context) {
        return new McWongControllerDetailsViewModel_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
        firmwareManager = FirmwareManager_.getInstance_(context_);
        context = context_;
    }

    /**
     * Swaps the context and re-runs init_, so all five dependencies and the inherited context
     * field follow the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void readControllerConfiguration() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    McWongControllerDetailsViewModel_.super.readControllerConfiguration();
                } catch (Throwable e) {
                    // Errors thrown on the worker thread go to the default uncaught-exception
                    // handler; the same pattern guards saveChanges below.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void saveChanges() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    McWongControllerDetailsViewModel_.super.saveChanges();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
