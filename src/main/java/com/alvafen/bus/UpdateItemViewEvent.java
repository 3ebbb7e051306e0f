package com.alvafen.bus;

/**
 * Posted when the view of the item with the given id has to be refreshed.
 */
public class UpdateItemViewEvent {

    private final long id;

    public UpdateItemViewEvent(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
