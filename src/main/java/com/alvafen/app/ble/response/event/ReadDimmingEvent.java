package com.alvafen.app.ble.response.event;

import com.alvafen.domain.OperableItem;

/**
 * A device reported a new dim level; the item already holds it.
 */
public class ReadDimmingEvent {
    private final OperableItem operableItem;

    public ReadDimmingEvent(OperableItem operableItem) {
        this.operableItem = operableItem;
    }

    public OperableItem getOperableItem() {
        return operableItem;
    }
}
