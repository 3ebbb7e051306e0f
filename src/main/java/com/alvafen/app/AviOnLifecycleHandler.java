package com.alvafen.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.User;

/**
 * Tells whether the app is in the foreground (at least one started activity and the screen on)
 * or in the background. Each change is broadcast locally as {@link #STATUS_CHANGED} (with the new
 * and the previous {@link AppStatus}) and handed to {@link AviOnApplication#statusUpdated()},
 * which stops the services on the way to background and restarts them on the way back.
 * The first start of the services, which statusUpdated leaves out while they do not exist yet,
 * happens here: whenever an activity is in the foreground and a service is missing,
 * {@link AviOnApplication#startServices()} is called (the login screen already uses the changes
 * service; the services start scanning and syncing only for a signed-in user).
 */
public class AviOnLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    private static final String TAG = AviOnLifecycleHandler.class.getSimpleName();

    public static final String STATUS_CHANGED = "com.alvafen.app.STATUS_CHANGED";
    public static final String STATUS_EXTRA = "com.alvafen.app.STATUS_EXTRA";
    public static final String PREVIOUS_STATUS_EXTRA = "com.alvafen.app.PREVIOUS_STATUS_EXTRA";

    public enum AppStatus {
        BACKGROUND,
        FOREGROUND
    }

    private int startedActivities = 0;
    private boolean screenOn = true;
    private AppStatus status = AppStatus.BACKGROUND;

    public AviOnLifecycleHandler() {
    }

    public boolean isInBackground() {
        return status == AppStatus.BACKGROUND;
    }

    public boolean isInForeground() {
        return status == AppStatus.FOREGROUND;
    }

    public void notifyScreenOff() {
        screenOn = false;
        updateStatus(AviOnApplication.getInstance());
    }

    public void notifyScreenOn() {
        screenOn = true;
        updateStatus(AviOnApplication.getInstance());
    }

    private void updateStatus(Context context) {
        AppStatus newStatus = (startedActivities > 0 && screenOn) ? AppStatus.FOREGROUND : AppStatus.BACKGROUND;
        if (newStatus == status) {
            return;
        }
        AppStatus previous = status;
        status = newStatus;
        AviOnLogger.i(TAG, "App status: " + previous + " -> " + newStatus);

        if (context != null) {
            Intent intent = new Intent(STATUS_CHANGED);
            intent.putExtra(STATUS_EXTRA, newStatus);
            intent.putExtra(PREVIOUS_STATUS_EXTRA, previous);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        AviOnApplication application = AviOnApplication.getInstance();
        if (application != null) {
            try {
                application.statusUpdated();
            } catch (RuntimeException e) {
                // A service that is not bound yet (e.g. the countdown service) must not break the
                // activity callbacks; the next status change tries again.
                AviOnLogger.e(TAG, "statusUpdated failed: " + e);
            }
            if (newStatus == AppStatus.FOREGROUND) {
                startServicesIfNeeded(application);
            }
        }
    }

    /**
     * Starts the services in the foreground when one of them is not running yet: at the first
     * start of the app, and after they were stopped.
     */
    private void startServicesIfNeeded(AviOnApplication application) {
        if (isInForeground()
                && (application.getBLEService() == null || application.getChangesService() == null)) {
            application.startServices();
        }
        // The phone's position, for a signed-in user's home that has none yet (stopped in the
        // background by statusUpdated).
        if (isInForeground() && User.isAuthenticated()) {
            application.getLocationService().start();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        updateStatus(activity.getApplicationContext());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AviOnApplication application = AviOnApplication.getInstance();
        if (application != null) {
            startServicesIfNeeded(application);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
        }
        updateStatus(activity.getApplicationContext());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onTrimMemory(int level) {
        // The UI of the app is no longer visible: the started count already tells it, this only
        // makes sure the status is up to date.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            updateStatus(AviOnApplication.getInstance());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
