package com.alvafen.bus;

import com.alvafen.domain.Item;

/**
 * Posted when the firmware update of an item has to be launched.
 */
public class OTALaunchEvent {

    private final Item item;

    public OTALaunchEvent(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return item;
    }
}
