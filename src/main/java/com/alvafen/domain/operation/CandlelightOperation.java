/*
 * Keeps the candlelight effect as a two-state value: whatever is set is stored as 1 when positive
 * and as 0 otherwise.
 */
package com.alvafen.domain.operation;

import com.alvafen.domain.OperableItem;

/**
 * The candlelight (flicker) effect of an item: 1 active, 0 inactive.
 */
public class CandlelightOperation extends Operation {

    public CandlelightOperation(OperableItem operableItem) {
        super(operableItem);
    }

    @Override
    public OperationType getType() {
        return OperationType.CANDLELIGHT;
    }

    public boolean isCandlelightActive() {
        return get() > 0;
    }

    public void setCandlelightActive(boolean active) {
        set(active ? 1 : 0);
    }

    @Override
    public void set(int value, boolean syncPendings) {
        // The value is normalised here, so the inherited set(int) gives 0 or 1 as well. For
        // example, set(200) stores 1 and set(-3) stores 0.
        super.set(value > 0 ? 1 : 0, syncPendings);
    }
}
