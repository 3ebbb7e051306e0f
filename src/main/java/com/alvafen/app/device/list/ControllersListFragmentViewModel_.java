/*
 * Creates a ControllersListFragmentViewModel and fills its application, session, location-service
 * and permissions dependencies from a Context. The constructor and rebind share init_. A fresh
 * instance comes back from each getInstance_ call.
 */
package com.alvafen.app.device.list;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.PermissionsManager_;

/**
 * Injecting subclass of ControllersListFragmentViewModel (a new instance per call).
 */
public final class ControllersListFragmentViewModel_ extends ControllersListFragmentViewModel {

    private Context context_;

    private ControllersListFragmentViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static ControllersListFragmentViewModel_ getInstance_(Context context) {
        return new ControllersListFragmentViewModel_(context);
    }

    /**
     * Only four dependencies are fetched. Any other field of the base view model stays at its
     * default.
     */
    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        permissionsManager = PermissionsManager_.getInstance_(context_);
    }

    /**
     * The new context is stored first, because init_ fetches every bean from context_.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
