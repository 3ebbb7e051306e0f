package com.alvafen.bus;

import com.alvafen.domain.Rab;

/**
 * Posted when the over-the-internet firmware update of a RAB finished.
 */
public class OTICompletedEvent {

    private final Rab item;

    public OTICompletedEvent(Rab item) {
        this.item = item;
    }

    public Rab getItem() {
        return item;
    }
}
