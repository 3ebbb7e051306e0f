package com.alvafen.bus;

/**
 * Posted when Bluetooth was turned on or off on the phone.
 */
public class BluetoothManagerEvent {

    private final boolean enable;

    private BluetoothManagerEvent(boolean enable) {
        this.enable = enable;
    }

    public static BluetoothManagerEvent enable() {
        return new BluetoothManagerEvent(true);
    }

    public static BluetoothManagerEvent disable() {
        return new BluetoothManagerEvent(false);
    }

    public boolean isEnable() {
        return enable;
    }
}
