package com.alvafen.app.ble.response.event;

/**
 * The user confirmed on the overlay that the device is to be unclaimed now.
 */
public class UnclaimEvent {
    public UnclaimEvent() {
    }
}
