/*
 * Lazily creates one shared LocationsSerializer_ bound to the application context, and calls
 * afterInject once, while init_ runs on the first getInstance_ call.
 */
package com.alvafen.persistence;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LocationsSerializer_
    extends LocationsSerializer
{

    private Context context_;
    private static LocationsSerializer_ instance_;

    private LocationsSerializer_(Context context) {
        context_ = context;
    }

    /**
     * Later calls return the same instance, whatever context they pass.
     */
    public static LocationsSerializer_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new LocationsSerializer_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        afterInject();
    }

}
