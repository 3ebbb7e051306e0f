package com.alvafen.domain.operation;

import com.alvafen.domain.OperableItem;

/**
 * An operation whose value stays within [getMin(), getMax()]; values outside are brought to the
 * nearest bound.
 */
public abstract class BoundedOperation extends Operation {

    protected BoundedOperation(OperableItem operableItem) {
        super(operableItem);
    }

    public abstract int getMin();

    public abstract int getMax();

    @Override
    public void set(int value) {
        set(value, true);
    }

    @Override
    public void set(int value, boolean syncPendings) {
        super.set(Math.max(getMin(), Math.min(getMax(), value)), syncPendings);
    }
}
