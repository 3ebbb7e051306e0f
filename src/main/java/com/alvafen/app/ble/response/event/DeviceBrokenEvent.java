package com.alvafen.app.ble.response.event;

/**
 * The user reported on the overlay that the device does not respond.
 */
public class DeviceBrokenEvent {
    public DeviceBrokenEvent() {
    }
}
