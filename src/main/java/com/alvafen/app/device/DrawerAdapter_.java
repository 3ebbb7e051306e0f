/*
 * Sets the adapter's context field from the Context passed to getInstance_, and lets rebind point
 * an existing adapter at another Context.
 */
package com.alvafen.app.device;

import android.content.Context;

/**
 * Injecting subclass of DrawerAdapter (default scope: a new adapter per call).
 */
public final class DrawerAdapter_ extends DrawerAdapter {

    private Context context_;

    private DrawerAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static DrawerAdapter_ getInstance_(Context context) {
        return new DrawerAdapter_(context);
    }

    private void init_() {
        context = context_;
    }

    public void rebind(Context context) {
        // Rebinding replaces only the context; nothing else in the adapter is reset.
        context_ = context;
        init_();
    }
}
