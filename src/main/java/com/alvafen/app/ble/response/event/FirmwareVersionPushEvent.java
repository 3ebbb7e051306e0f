/*
 * Carries a firmware-version reply as one event object, pairing the parsed response with the aviId
 * of the device it came from.
 */
package com.alvafen.app.ble.response.event;

import com.alvafen.app.ble.response.FirmwareVersionMessageResponse;

/**
 * A device reported the firmware version of one of its microcontrollers.
 */
public class FirmwareVersionPushEvent {
    private final long aviId;
    private final FirmwareVersionMessageResponse response;

    /**
     * Both values are stored as given.
     */
    public FirmwareVersionPushEvent(long aviId, FirmwareVersionMessageResponse response) {
        this.aviId = aviId;
        this.response = response;
    }

    public long getAviId() {
        return aviId;
    }

    public FirmwareVersionMessageResponse getResponse() {
        return response;
    }
}
