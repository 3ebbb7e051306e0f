package com.alvafen.bus;

import com.alvafen.domain.Item;

/**
 * Posted when the model changed; carries the changed item, or null when the whole model changed.
 */
public class UpdatedModelEvent<T extends Item> {

    private T item;

    public UpdatedModelEvent() {
    }

    public UpdatedModelEvent(T item) {
        this.item = item;
    }

    public T getItem() {
        return item;
    }
}
