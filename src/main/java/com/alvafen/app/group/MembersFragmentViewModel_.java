/*
 * Supplies MembersFragmentViewModel with its beans from a given context. It runs confirmChanges,
 * saveCopyToFinal, sendBLEMessage and updateModel on background threads. getInstance_ builds a new
 * object on every call, so each caller holds its own view model. rebind swaps the context and
 * re-injects every bean.
 */
package com.alvafen.app.group;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.persistence.FirmwareManager_;

import org.androidannotations.api.BackgroundExecutor;

/**
 * Injecting subclass of MembersFragmentViewModel (a new instance per call); the saving and the
 * mesh messages run on background threads.
 */
public final class MembersFragmentViewModel_ extends MembersFragmentViewModel {

    /**
     * Holds the context the beans were last drawn from. Only rebind replaces it.
     */
    private Context context_;

    private MembersFragmentViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static MembersFragmentViewModel_ getInstance_(Context context) {
        // There is no caching: two calls with the same context give two separate view models with
        // separate state.
        return new MembersFragmentViewModel_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
        firmwareManager = FirmwareManager_.getInstance_(context_);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(context_);
        aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        // Every bean is fetched again from the new context, so none of the bean fields keeps an
        // object obtained from the old one.
        init_();
    }

    @Override
    public void confirmChanges() {
        // The call returns at once and the base method runs on an executor thread. Any throwable
        // goes to the default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MembersFragmentViewModel_.super.confirmChanges();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void saveCopyToFinal() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MembersFragmentViewModel_.super.saveCopyToFinal();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void sendBLEMessage() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MembersFragmentViewModel_.super.sendBLEMessage();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void updateModel() {
        // The 200 ms delay starts the model update later than the other three tasks, which start
        // with no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 200L, "") {
            @Override
            public void execute() {
                try {
                    MembersFragmentViewModel_.super.updateModel();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
