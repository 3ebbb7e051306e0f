package com.alvafen.app.ble.response.event;

import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;

/**
 * A device reported a new colour; the item already holds it.
 */
public class ColorChangedEvent {
    private final OperableItem operableItem;

    public ColorChangedEvent(OperableItem operableItem) {
        this.operableItem = operableItem;
    }

    public OperableItem getOperableItem() {
        return operableItem;
    }

    public boolean belongsTo(Item item) {
        return item != null && operableItem != null && item.getAviId() == operableItem.getAviId();
    }
}
