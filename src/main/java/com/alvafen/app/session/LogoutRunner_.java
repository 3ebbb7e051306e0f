/*
 * Builds a new logout runner on every getInstance_ call, injecting the application and the
 * session. It moves runLogout onto a background task, so logout returns without waiting for the
 * services to stop.
 */
package com.alvafen.app.session;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;

import org.androidannotations.api.BackgroundExecutor;

/**
 * A new runner for every getInstance_ call, with the application and the session injected; the
 * logout work runs in the background.
 */
public final class LogoutRunner_ extends LogoutRunner {

    private Context context_;

    private LogoutRunner_(Context context) {
        context_ = context;
        init_();
    }

    public static LogoutRunner_ getInstance_(Context context) {
        return new LogoutRunner_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
    }

    @Override
    protected void runLogout() {
        // Runs the superclass logout work with no delay; throwables go to the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    LogoutRunner_.super.runLogout();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Swaps the context and runs init_ again, so the session is fetched anew for the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
