/*
 * Keeps one process-wide uncaught-exception handler built from the application context, wiring in
 * the app data manager and collector singletons it inherits. The static notifier is cleared during
 * construction and restored afterwards, the same pattern the other singletons here use.
 */
package com.alvafen.app;

import android.content.Context;

import com.alvafen.app.rating.AppDataCollector_;
import com.alvafen.app.rating.AppDataManager_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AviOnUncaughtHandler_ extends AviOnUncaughtHandler {
	private Context context_;
	private static AviOnUncaughtHandler_ instance_;

	private AviOnUncaughtHandler_(Context context) { context_ = context; }

	public static
	AviOnUncaughtHandler_ getInstance_(Context context) {
		if (instance_ == null) {
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance_ = new AviOnUncaughtHandler_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private void init_() {
		// Both are singletons too, so this handler shares their state with every other holder of
		// them.
		appDataManager = AppDataManager_.getInstance_(context_);
		appDataCollector = AppDataCollector_.getInstance_(context_);
	}

}
