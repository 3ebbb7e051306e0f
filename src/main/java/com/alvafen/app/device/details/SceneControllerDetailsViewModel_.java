/*
 * Subclasses the scene-controller details view model so that it gets its dependencies from one
 * Context and runs three of its operations on BackgroundExecutor threads. getInstance_ and rebind
 * both set context_ and then call init_, which looks every dependency up again for that context.
 * Each of the three overrides queues the inherited method with the same arguments and returns
 * without waiting for it.
 */
package com.alvafen.app.device.details;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.persistence.FirmwareManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class SceneControllerDetailsViewModel_
        extends SceneControllerDetailsViewModel {

    /**
     * Context that init_ uses for every dependency lookup; rebind replaces it.
     */
    private Context context_;

    private SceneControllerDetailsViewModel_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Makes a new instance on each call, so a caller that needs one shared view model must keep
     * the returned object.
     */
    public static SceneControllerDetailsViewModel_ getInstance_(Context context) {
        return new SceneControllerDetailsViewModel_(context);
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
     * Swaps the context and runs init_ again, so all five dependencies and the inherited context
     * field follow the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Runs the inherited read on a background thread. A Throwable from it goes to the default
     * uncaught-exception handler rather than being lost on the executor.
     */
    @Override
    public void readControllerConfiguration() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SceneControllerDetailsViewModel_.super.readControllerConfiguration();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The arguments are final so the queued task can capture them. The inherited method runs
     * later, so this call gives the caller no outcome and the callback is the only way to learn
     * the result.
     */
    @Override
    public void associateWithPreset(final OperableItem operableItem, final int step, final AssociationCallback callback) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SceneControllerDetailsViewModel_.super.associateWithPreset(operableItem, step, callback);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Same hand-off as associateWithPreset; step, callback, itemLocator and slotToInsert are
     * passed through unchanged.
     */
    @Override
    public void disassociateFromPreset(final int step, final AssociationCallback callback, final ItemLocator itemLocator, final int slotToInsert) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SceneControllerDetailsViewModel_.super.disassociateFromPreset(step, callback, itemLocator, slotToInsert);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
