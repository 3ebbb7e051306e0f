/*
 * Fills BluetoothLeService's injected fields before the service's own start-up runs, and offers a
 * builder for Intents that target this subclass.
 */
package com.alvafen.app.ble;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.ble.Bridge.BridgeController_;
import com.alvafen.app.ble.gateway.rab.RabGateway_;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class BluetoothLeService_ extends BluetoothLeService {

    @Override
    public void onCreate() {
        // init_ runs before super.onCreate, so the base class already sees application, session,
        // bridgeController and rabGateway set.
        init_();
        super.onCreate();
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        bridgeController = BridgeController_.getInstance_(this);
        rabGateway = RabGateway_.getInstance_(this);
    }

    /**
     * The builder names BluetoothLeService_ as the target, so starting the service through it runs
     * this injection.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static class IntentBuilder_ extends ServiceIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, BluetoothLeService_.class);
        }
    }
}
