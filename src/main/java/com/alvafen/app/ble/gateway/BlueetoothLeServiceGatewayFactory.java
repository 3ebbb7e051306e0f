/*
 * Chooses the Bluetooth LE gateway for the current device and returns it already wired to the
 * caller's connection-state listener.
 */
package com.alvafen.app.ble.gateway;

import android.content.Context;

import com.alvafen.app.ble.BluetoothLeServiceGateway;
import com.alvafen.app.ble.GatewayConnectionStateListener;
import com.alvafen.app.ble.gateway.csr.CSRMeshServiceGateway_;
import com.genymotion.api.GenymotionManager;

public class BlueetoothLeServiceGatewayFactory {

    // Uses the stub gateway when running on a Genymotion emulator
    public static BluetoothLeServiceGateway create (Context context, GatewayConnectionStateListener gatewayConnectionStateListener) {

        BluetoothLeServiceGateway gateway = GenymotionManager.isGenymotionDevice() ? GenymotionServiceGateway_.getInstance_(context) :
                CSRMeshServiceGateway_.getInstance_(context);
        // On the emulator path the gateway is a process-wide singleton, so each call replaces the
        // listener an earlier call set.
        gateway.setGatewayConnectionStateListener(gatewayConnectionStateListener);

        return gateway;
    }
}
