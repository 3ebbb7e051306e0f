package com.alvafen.app;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.alvafen.app.rating.AppDataCollector;
import com.alvafen.app.rating.AppDataManager;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Default handler for uncaught exceptions: counts the crash for the rating rules, then opens the
 * crash screen ({@link CrashActivity}) with the stack trace and ends the crashed process. When the
 * crash screen cannot be shown (or crashes itself) the previous default handler takes over.
 */
@EBean(scope = EBean.Scope.Singleton)
public class AviOnUncaughtHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = AviOnUncaughtHandler.class.getSimpleName();

    @Bean
    protected AppDataManager appDataManager;

    @Bean
    protected AppDataCollector appDataCollector;

    /**
     * The default handler that was installed before this one.
     */
    private Thread.UncaughtExceptionHandler handler;

    private boolean handlingCrash = false;

    public void setHandler(Thread.UncaughtExceptionHandler handler) {
        this.handler = handler;
    }

    public Thread.UncaughtExceptionHandler getHandler() {
        return handler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(TAG, "Uncaught exception on thread " + (thread != null ? thread.getName() : "?"), throwable);
        if (handlingCrash) {
            // A crash while the crash screen is being opened: let the platform handle it.
            passToPreviousHandler(thread, throwable);
            return;
        }
        handlingCrash = true;
        try {
            countCrash();
            Context context = AviOnApplication.getInstance();
            if (context == null) {
                passToPreviousHandler(thread, throwable);
                return;
            }
            if (isCrashScreenProcess()) {
                passToPreviousHandler(thread, throwable);
                return;
            }
            CrashActivity_.intent(context)
                    .logs(buildLogs(thread, throwable))
                    .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .start();
            // The crashed process ends; the crash screen opens in a fresh one.
            Process.killProcess(Process.myPid());
        } catch (Throwable t) {
            Log.e(TAG, "Could not open the crash screen", t);
            passToPreviousHandler(thread, throwable);
        } finally {
            handlingCrash = false;
        }
    }

    private void countCrash() {
        try {
            if (appDataCollector != null && appDataManager != null) {
                appDataCollector.increaseCrashCounter();
                appDataManager.save(appDataCollector.getAppData());
            }
        } catch (Throwable t) {
            Log.e(TAG, "Could not count the crash", t);
        }
    }

    private boolean isCrashScreenProcess() {
        return CrashActivity.isShowing();
    }

    private void passToPreviousHandler(Thread thread, Throwable throwable) {
        if (handler != null && handler != this) {
            handler.uncaughtException(thread, throwable);
        }
    }

    protected String buildLogs(Thread thread, Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        AviOnApplication application = AviOnApplication.getInstance();
        if (application != null) {
            printWriter.println("Version: " + application.getVersionName() + " (" + application.getVersionCode() + ")");
        }
        printWriter.println("Thread: " + (thread != null ? thread.getName() : "?"));
        printWriter.println();
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        return stringWriter.toString();
    }
}
