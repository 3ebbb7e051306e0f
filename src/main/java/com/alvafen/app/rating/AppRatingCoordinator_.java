/*
 * Keeps one process-wide rating coordinator, built on the application context on the first
 * getInstance_ call, and reroutes its work to other threads. The status check, the rating-info
 * fetch and both uploads run as background tasks, and the dialog runs as a main-thread task; each
 * calls the superclass method. Injection in init_ happens once, right after construction and
 * before the instance is returned, with the notifier in effect set aside meanwhile and restored
 * after.
 */
package com.alvafen.app.rating;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.rest.RatingStatus;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton built from the application context; its checks and uploads run in the background
 * and the rating dialog on the UI thread.
 */
public final class AppRatingCoordinator_ extends AppRatingCoordinator {

    private Context context_;
    private static AppRatingCoordinator_ instance_;

    private AppRatingCoordinator_(Context context) {
        context_ = context;
    }

    public static AppRatingCoordinator_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Stored in instance_ before init_ runs, so any getInstance_ reached while injecting
            // returns this object instead of building a second one. The application context is
            // kept, so the singleton holds no activity.
            instance_ = new AppRatingCoordinator_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        aviOnApplication = AviOnApplication_.getInstance();
        myRestClient = new RestAPI_(context_);
        permissionsManager = PermissionsManager_.getInstance_(context_);
        // AppDataManager_ hands out a new manager on every call, so this coordinator's manager is
        // its own and is not shared with other beans.
        appDataManager = AppDataManager_.getInstance_(context_);
        aviOnSession = AviOnSession_.getInstance_(context_);
        // initAuth runs last, after every field above is set.
        initAuth();
    }

    @Override
    public void checkAppRateStatus(final FragmentActivity activity) {
        // Returns at once; the superclass check runs later on a background thread with no delay
        // and may overlap other background tasks. A throwable is passed to the default
        // uncaught-exception handler instead of vanishing with the task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    AppRatingCoordinator_.super.checkAppRateStatus(activity);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void getRatingInfo() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    AppRatingCoordinator_.super.getRatingInfo();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void uploadRatingStatus(final RatingStatus ratingStatus) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    AppRatingCoordinator_.super.uploadRatingStatus(ratingStatus);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void retryUploadRatingStatus(final RatingStatus ratingStatus) {
        // The retry waits 10000 ms, that is 10 s, before the superclass retry runs in the
        // background.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 10000L, "") {
            @Override
            public void execute() {
                try {
                    AppRatingCoordinator_.super.retryUploadRatingStatus(ratingStatus);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void showRatingDialog(final Activity activity) {
        // Handed to the main thread with no delay, so it can be called from the background tasks
        // above.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AppRatingCoordinator_.super.showRatingDialog(activity);
            }
        }, 0L);
    }
}
