/*
 * Builds a new selector on every call, so each caller gets its own device list, retry counts and
 * bridge choice; the context is only stored here.
 */
package com.alvafen.app.ble.Bridge;

import android.content.Context;

public final class BluetoothLeDeviceSelector_ extends BluetoothLeDeviceSelector {
    private Context context_;

    private BluetoothLeDeviceSelector_(Context context) {
        context_ = context;
    }

    public static BluetoothLeDeviceSelector_ getInstance_(Context context) {
        return new BluetoothLeDeviceSelector_(context);
    }

    public void rebind(Context context) {
        context_ = context;
    }
}
