/*
 * Keeps one process-wide PermissionsManager built from the application context and injects the
 * session and context it reads.
 */
package com.alvafen.app;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PermissionsManager_ extends PermissionsManager {
	private Context context_;
	private static PermissionsManager_ instance_;

	private PermissionsManager_(Context context) { context_ = context; }

	public static
	PermissionsManager_ getInstance_(Context context) {
		if (instance_ == null) {
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance_ = new PermissionsManager_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private void init_() {
		// The session singleton is fetched here; if the session is still being built, its
		// already-assigned instance is returned.
		session = AviOnSession_.getInstance_(context_);
		// The application context is stored, not the caller's, so storage checks do not hold an
		// activity.
		context = context_;
	}

}
