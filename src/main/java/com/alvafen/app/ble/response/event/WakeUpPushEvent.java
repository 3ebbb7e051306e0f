/*
 * Pairs a device's wake-up reply with that device's aviId, and belongsTo lets a receiver test
 * whether the event concerns a given item.
 */
package com.alvafen.app.ble.response.event;

import com.alvafen.app.ble.response.WakeUpMessageResponse;
import com.alvafen.domain.Item;

/**
 * A battery-powered device woke up.
 */
public class WakeUpPushEvent {
    private final long aviId;
    private final WakeUpMessageResponse response;

    public WakeUpPushEvent(long aviId, WakeUpMessageResponse response) {
        this.aviId = aviId;
        this.response = response;
    }

    public long getAviId() {
        return aviId;
    }

    public WakeUpMessageResponse getResponse() {
        return response;
    }

    /**
     * A null item gives false rather than an exception.
     */
    public boolean belongsTo(Item item) {
        return item != null && item.getAviId() == aviId;
    }
}
