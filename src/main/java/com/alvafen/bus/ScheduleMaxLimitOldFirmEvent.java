package com.alvafen.bus;

import com.alvafen.domain.OperableItem;

/**
 * Posted when an item with an old firmware reached its maximum number of schedules.
 */
public class ScheduleMaxLimitOldFirmEvent {

    private final OperableItem operableItem;

    public ScheduleMaxLimitOldFirmEvent(OperableItem operableItem) {
        this.operableItem = operableItem;
    }

    public OperableItem getOperableItem() {
        return operableItem;
    }
}
