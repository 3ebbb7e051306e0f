/*
 * Binds a CustomOTAUViewModel to the application, session and hardware helpers for a Context. Each
 * overridden step runs later on a background thread through BackgroundExecutor. Every override
 * returns at once; after its delay of 100 to 500 milliseconds, a worker runs the inherited method.
 * Any Throwable that method throws goes to the default uncaught-exception handler. Only
 * startWriteData is scheduled under a named id.
 */
package com.alvafen.app.ota.custom;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.common.HardwareDescriptorUtils_;

import org.androidannotations.api.BackgroundExecutor;

public final class CustomOTAUViewModel_ extends CustomOTAUViewModel {
    private Context context_;

    /**
     * Private, so instances come only from getInstance_, which builds a new one on every call.
     */
    private CustomOTAUViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static CustomOTAUViewModel_ getInstance_(Context context) {
        return new CustomOTAUViewModel_(context);
    }

    /**
     * Resolves three collaborators from context_; unlike the other view model, no context field is
     * filled here.
     */
    private void init_() {
        app = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
    }

    /**
     * Replaces the Context and resolves every collaborator again for it.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    protected void checkFinalReboot() {
        // Runs 400 ms later off the main thread, so the inherited checkFinalReboot is not running
        // on the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 400L, "") {
            @Override
            public void execute() {
                try {
                    CustomOTAUViewModel_.super.checkFinalReboot();
                } catch (Throwable e) {
                    // Hands the Throwable to the default handler as an uncaught failure of this
                    // worker thread, the path a crash takes on Android.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void startWriteData() {
        // The id "startWriteData" lets a pending write be cancelled by that id through
        // BackgroundExecutor before its 100 ms delay ends.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("startWriteData", 100L, "") {
            @Override
            public void execute() {
                try {
                    CustomOTAUViewModel_.super.startWriteData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void commitPackage() {
        // The inherited commitPackage runs 200 ms after this call.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 200L, "") {
            @Override
            public void execute() {
                try {
                    CustomOTAUViewModel_.super.commitPackage();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void endUpgrade() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500L, "") {
            @Override
            public void execute() {
                try {
                    CustomOTAUViewModel_.super.endUpgrade();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void startWriteMessage() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500L, "") {
            @Override
            public void execute() {
                try {
                    CustomOTAUViewModel_.super.startWriteMessage();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void writeMessage(final byte[] value) {
        // The array reference is captured, not copied, so changes the caller makes to value before
        // the task runs are what the inherited writeMessage sees.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 100L, "") {
            @Override
            public void execute() {
                try {
                    CustomOTAUViewModel_.super.writeMessage(value);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void writeCommand(final OTACommand command) {
        // command is handed over as the same object after 100 ms.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 100L, "") {
            @Override
            public void execute() {
                try {
                    CustomOTAUViewModel_.super.writeCommand(command);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void retryMessage() {
        // A retry waits 500 ms before the inherited retryMessage runs.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500L, "") {
            @Override
            public void execute() {
                try {
                    CustomOTAUViewModel_.super.retryMessage();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
