/*
 * Keeps one ChangesExecutor for the whole process, sets its inherited dependencies once when it is
 * first built, and runs saveThumbnail on a background thread so the caller does not wait.
 */
package com.alvafen.app.changes;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.favorites.FavoriteManager_;
import com.alvafen.persistence.LocationsManager_;
import com.alvafen.persistence.ProductsManager_;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChangesExecutor_
    extends ChangesExecutor
{

    private Context context_;
    /**
     * Created by the first getInstance_ call and then returned to every later caller.
     */
    private static ChangesExecutor_ instance_;

    private ChangesExecutor_(Context context) {
        context_ = context;
    }

    public static ChangesExecutor_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view notifier is set aside while the instance is built and put back
            // after, so building it is not tied to any view being built at the time.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Stores the application context, not the caller's, so the long-lived instance holds
            // no activity or service.
            instance_ = new ChangesExecutor_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        favoriteManager = FavoriteManager_.getInstance_(context_);
        locationsManager = LocationsManager_.getInstance_(context_);
        productsManager = ProductsManager_.getInstance_(context_);
        changeErrorParser = ChangeErrorParser_.getInstance_(context_);
        aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(context_);
        myRestClient = new RestAPI_(context_);
    }

    @Override
    public void saveThumbnail(final String pictureID) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    // Calls the ChangesExecutor version; any failure is handed to the default
                    // uncaught-exception handler.
                    ChangesExecutor_.super.saveThumbnail(pictureID);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
