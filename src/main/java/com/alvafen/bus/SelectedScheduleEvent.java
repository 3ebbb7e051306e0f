package com.alvafen.bus;

import com.alvafen.domain.OperableItem;

/**
 * Posted when an item is checked or unchecked in the list of items a schedule applies to.
 */
public class SelectedScheduleEvent {

    private final OperableItem operableItem;
    private final boolean selected;

    public SelectedScheduleEvent(OperableItem operableItem, boolean selected) {
        this.operableItem = operableItem;
        this.selected = selected;
    }

    public OperableItem getOperableItem() {
        return operableItem;
    }

    public boolean isSelected() {
        return selected;
    }
}
