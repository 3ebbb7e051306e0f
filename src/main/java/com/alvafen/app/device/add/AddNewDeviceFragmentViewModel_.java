/*
 * Builds an AddNewDeviceFragmentViewModel with its resource string and beans set from a context,
 * then calls afterInject. Each getInstance_ call makes a new instance, and rebind reruns the whole
 * setup against another context. The claim and the four test-item methods are moved onto
 * background threads, each test item after its own fixed delay. Any throwable they raise goes to
 * the default uncaught-exception handler.
 */
package com.alvafen.app.device.add;

import android.content.Context;
import android.content.res.Resources;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.ble.Bridge.BLEApiResolver_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.app.common.ReclaimHelper_;
import com.alvafen.app.device.details.McWongControllerDetailsViewModel_;
import com.alvafen.persistence.ProductsManager_;

import org.androidannotations.api.BackgroundExecutor;

/**
 * Injecting subclass of AddNewDeviceFragmentViewModel (a new instance per call); the scan test
 * items and the claim run on background threads.
 */
public final class AddNewDeviceFragmentViewModel_ extends AddNewDeviceFragmentViewModel {

    /**
     * init_ reads resources and beans through this context, and rebind replaces it.
     */
    private Context context_;

    private AddNewDeviceFragmentViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static AddNewDeviceFragmentViewModel_ getInstance_(Context context) {
        return new AddNewDeviceFragmentViewModel_(context);
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        // The string is read only here, so a change of resources shows up only after rebind.
        unrecognizedString = resources_.getString(R.string.unrecognized);
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        productsManager = ProductsManager_.getInstance_(context_);
        reclaimHelper = ReclaimHelper_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
        bleApiResolver = BLEApiResolver_.getInstance_(context_);
        mcWongControllerDetailsViewModel = McWongControllerDetailsViewModel_.getInstance_(context_);
        // afterInject comes last, once every field above is set.
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        // Rerunning init_ also replaces each bean and calls afterInject again.
        init_();
    }

    @Override
    public void addTestItemWithRealUUID() {
        // Waits 2500 ms, the same as the battery item. The AC item waits 500 ms and the unknown
        // item 1000 ms, so when all are called together the AC item starts first.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 2500L, "") {
            @Override
            public void execute() {
                try {
                    AddNewDeviceFragmentViewModel_.super.addTestItemWithRealUUID();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void addUnknownTestItemMinDelay(final long num) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    AddNewDeviceFragmentViewModel_.super.addUnknownTestItemMinDelay(num);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void addTestItemACMinDelay(final long num) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500L, "") {
            @Override
            public void execute() {
                try {
                    AddNewDeviceFragmentViewModel_.super.addTestItemACMinDelay(num);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void addTestItemBatteryMinDelay(final long num) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 2500L, "") {
            @Override
            public void execute() {
                try {
                    AddNewDeviceFragmentViewModel_.super.addTestItemBatteryMinDelay(num);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void claim() {
        // The claim starts at once off the main thread, and this call returns before the claim has
        // done anything.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    AddNewDeviceFragmentViewModel_.super.claim();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
