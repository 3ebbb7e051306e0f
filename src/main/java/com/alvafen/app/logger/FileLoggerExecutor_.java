/*
 * Subclass that supplies the singleton and runs log and uploadData off the calling thread.
 * getInstance_ builds the instance on the first call with the application context, fills its
 * dependencies and sets up storage; later calls return that instance whatever context they pass.
 * Each override queues the base method on the "log-event" serial queue, so queued work runs one
 * task after another.
 */
package com.alvafen.app.logger;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.rest.RadarAPI_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FileLoggerExecutor_
		extends FileLoggerExecutor
{

    private Context context_;
    private static FileLoggerExecutor_ instance_;

    private FileLoggerExecutor_(Context context) {
        context_ = context;
    }

    /**
     * Synchronized so threads that call at the same time still get a single instance.
     */
    public static synchronized FileLoggerExecutor_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Holds the application context rather than the caller's, so the long-lived singleton
            // keeps no activity alive.
            instance_ = new FileLoggerExecutor_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        session = AviOnSession_.getInstance_(context_);
        permissionsManager = PermissionsManager_.getInstance_(context_);
        context = context_;
        radarRestClient = new RadarAPI_(context_);
        // Runs last because it needs context, which is set just above.
        initStorage();
    }

    @Override
    public void log(final int priority, final String TAG, final String log) {
        BackgroundExecutor.execute(
                new BackgroundExecutor.Task("", 0L, "log-event") {


                    @Override
                    public void execute() {
                        try {
                            FileLoggerExecutor_.super.log(priority, TAG, log);
                        } catch (Throwable e) {
                            // Any throwable from the task goes to the default uncaught exception
                            // handler instead of being swallowed.
                            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                        }
                    }

                }
                );
    }

    @Override
    public void uploadData() {
        BackgroundExecutor.execute(
                new BackgroundExecutor.Task("", 0L, "log-event") {


                    @Override
                    public void execute() {
                        try {
                            FileLoggerExecutor_.super.uploadData();
                        } catch (Throwable e) {
                            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                        }
                    }

                }
                );
    }

}
