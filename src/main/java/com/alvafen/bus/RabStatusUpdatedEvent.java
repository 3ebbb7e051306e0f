package com.alvafen.bus;

import com.alvafen.domain.Rab;

/**
 * Posted when the status of a RAB changed.
 */
public class RabStatusUpdatedEvent {

    private final Rab rab;

    public RabStatusUpdatedEvent(Rab rab) {
        this.rab = rab;
    }

    public Rab getRab() {
        return rab;
    }
}
