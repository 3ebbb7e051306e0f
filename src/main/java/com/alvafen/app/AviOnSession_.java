/*
 * Lazily builds one process-wide session from the application context, filling the inherited
 * fields with other singleton managers and a fresh REST client, then runs afterInject.
 * getPushNotificationMessage is overridden so the inherited implementation runs later on a
 * background executor instead of on the caller's thread.
 */
package com.alvafen.app;

import android.content.Context;

import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.rating.AppDataCollector_;
import com.alvafen.persistence.FirmwareManager_;
import com.alvafen.persistence.LocationsManager_;
import com.alvafen.persistence.ProductsManager_;
import com.alvafen.radar.RadarManager_;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AviOnSession_ extends AviOnSession {
	private Context context_;
	private static AviOnSession_ instance_;

	private AviOnSession_(Context context) { context_ = context; }

	public static
	AviOnSession_ getInstance_(Context context) {
		if (instance_ == null) {
			// Clears the static current notifier while this bean and its dependencies are built,
			// so nothing created here registers with a notifier that may be active; the previous
			// one is restored afterwards.
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			// instance_ is assigned before init_ runs, so a dependency whose own init asks for the
			// session, such as PermissionsManager_, gets this same instance back instead of
			// recursing.
			instance_ = new AviOnSession_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private void init_() {
		application = AviOnApplication_.getInstance();
		locationsManager = LocationsManager_.getInstance_(context_);
		radarManager = RadarManager_.getInstance_(context_);
		locationService = LocationService_.getInstance_(context_);
		permissionsManager = PermissionsManager_.getInstance_(context_);
		firmwareManager = FirmwareManager_.getInstance_(context_);
		appDataCollector = AppDataCollector_.getInstance_(context_);
		aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(context_);
		productsManager = ProductsManager_.getInstance_(context_);
		myRestClient = new RestAPI_(context_);
		// Runs only after every field above is set, so afterInject can use any of them.
		afterInject();
	}

	@Override
	public void getPushNotificationMessage() {
		// Queued with empty id and serial and a 2000 ms delay; the caller returns at once.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 2000L, "") {
			@Override
			public void execute() {
				try {
					// AviOnSession_.super reaches the parent's implementation, not this override,
					// so the task does not queue itself again.
					AviOnSession_.super.getPushNotificationMessage();
				} catch (Throwable e) {
					// Any throwable is handed to the default uncaught handler on the worker thread
					// rather than left inside the executor.
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

}
