package com.alvafen.bus;

import com.alvafen.domain.OperableItem;

/**
 * Posted when an item was associated with a controller (or the association was removed).
 */
public class AssociateItemEvent {

    private final boolean associated;
    private final OperableItem operableItem;

    public AssociateItemEvent(boolean associated, OperableItem operableItem) {
        this.associated = associated;
        this.operableItem = operableItem;
    }

    public boolean isAssociated() {
        return associated;
    }

    public OperableItem getOperableItem() {
        return operableItem;
    }
}
