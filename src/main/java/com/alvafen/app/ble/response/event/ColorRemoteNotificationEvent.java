/*
 * Immutable event pairing an item with a colour reading. RemoteResponseListener applies the colour
 * to the item, and ignores the event when either value is null.
 */
package com.alvafen.app.ble.response.event;

import com.alvafen.app.ble.response.ReadColorResponse;
import com.alvafen.domain.OperableItem;

/**
 * The server reported a new colour for an item.
 */
public class ColorRemoteNotificationEvent {
    private final OperableItem operableItem;
    /**
     * The reading keeps its ColorMode, so the receiver can tell which of its fields hold values.
     */
    private final ReadColorResponse color;

    public ColorRemoteNotificationEvent(OperableItem operableItem, ReadColorResponse color) {
        this.operableItem = operableItem;
        this.color = color;
    }

    public OperableItem getOperableItem() {
        return operableItem;
    }

    public ReadColorResponse getColor() {
        return color;
    }
}
