package com.alvafen.domain.operation;

/**
 * Marks a supported feature that has no value of its own (a colour mode, a CCT range...).
 */
public class NullOperation extends Operation {

    public NullOperation() {
        super(null);
    }

    @Override
    public OperationType getType() {
        return OperationType.NONE;
    }

    @Override
    public void set(int value, boolean syncPendings) {
        this.value = value;
    }
}
