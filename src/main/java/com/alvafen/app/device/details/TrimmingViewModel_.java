/*
 * Provides the generated bean of TrimmingViewModel. getInstance_ builds a new instance on every
 * call and fills in the application, session and location service from the given context. rebind
 * swaps the context and fills those fields in again.
 */
package com.alvafen.app.device.details;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;

public final class TrimmingViewModel_
        extends TrimmingViewModel {

    private Context context_;

    private TrimmingViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static TrimmingViewModel_ getInstance_(Context context) {
        return new TrimmingViewModel_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
