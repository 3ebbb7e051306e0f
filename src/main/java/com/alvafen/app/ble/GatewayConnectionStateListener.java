package com.alvafen.app.ble;

/**
 * Told by a gateway how its connection to the mesh goes. BLEBridge listens.
 */
public interface GatewayConnectionStateListener {
    void onConnecting();

    void onConnected();

    void onDisconnecting();

    void onDisconnected();
}
