package com.alvafen.app.ble.response.event;

import com.alvafen.domain.OperableItem;

/**
 * The server reported a new dim level for an item.
 */
public class DimmingRemoteNotificationEvent {
    private final OperableItem operableItem;
    private final int dimming;
    /** The server's second dim payload: 0 when the members of a group have mixed levels. */
    private final int hasMixedDim;

    public DimmingRemoteNotificationEvent(OperableItem operableItem, int dimming, int hasMixedDim) {
        this.operableItem = operableItem;
        this.dimming = dimming;
        this.hasMixedDim = hasMixedDim;
    }

    public OperableItem getOperableItem() {
        return operableItem;
    }

    public int getDimming() {
        return dimming;
    }

    public boolean hasMixedDim() {
        return hasMixedDim == 0;
    }
}
