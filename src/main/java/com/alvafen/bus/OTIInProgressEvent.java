package com.alvafen.bus;

import com.alvafen.domain.Rab;

/**
 * Posted while the over-the-internet firmware update of a RAB runs.
 */
public class OTIInProgressEvent {

    private final Rab item;

    public OTIInProgressEvent(Rab item) {
        this.item = item;
    }

    public Rab getItem() {
        return item;
    }
}
