/*
 * Creates an AddNewDeviceAdapter with its context field set; getInstance_ gives a fresh one each
 * call, and rebind swaps the context in place.
 */
package com.alvafen.app.device.add;

import android.content.Context;

/**
 * Injecting subclass of AddNewDeviceAdapter (a new adapter per call).
 */
public final class AddNewDeviceAdapter_ extends AddNewDeviceAdapter {

    private Context context_;

    private AddNewDeviceAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static AddNewDeviceAdapter_ getInstance_(Context context) {
        return new AddNewDeviceAdapter_(context);
    }

    private void init_() {
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
