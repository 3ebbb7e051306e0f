package com.alvafen.bus;

/**
 * Posted when the sort mode of the item list was switched on or off.
 */
public class SortItemsEvent {

    private final boolean onSortMode;

    public SortItemsEvent(boolean onSortMode) {
        this.onSortMode = onSortMode;
    }

    public boolean isOnSortMode() {
        return onSortMode;
    }
}
