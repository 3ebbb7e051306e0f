package com.alvafen.domain.operation;

import com.alvafen.domain.OperableItem;

/**
 * One controllable aspect (power, dimming, colour, fan speed, candlelight) of an operable item,
 * with its current value. Two operations are equal when they are of the same type, so a list of
 * operations holds at most one of each type and can be searched with a new operation of that type.
 */
public abstract class Operation {

    protected OperableItem operableItem;
    protected int value;

    protected Operation(OperableItem operableItem) {
        this.operableItem = operableItem;
    }

    public abstract OperationType getType();

    public int get() {
        return value;
    }

    /**
     * Sets the value and keeps the item in step, also bringing the items that depend on it (the
     * devices of a group) to the same value.
     */
    public void set(int value) {
        set(value, true);
    }

    /**
     * Sets the value. The item's stored state follows when this operation is one of the item's
     * own; with syncPendings the items that depend on it (the devices of a group, the members of a
     * started scene) follow as well.
     */
    public void set(int value, boolean syncPendings) {
        this.value = value;
        changed(syncPendings);
    }

    protected void changed(boolean syncPendings) {
        if (operableItem != null) {
            operableItem.operationChanged(this, syncPendings);
        }
    }

    public OperableItem getOperableItem() {
        return operableItem;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Operation)) return false;
        return getType() == ((Operation) o).getType();
    }

    @Override
    public int hashCode() {
        return getType() != null ? getType().hashCode() : 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getType() + "=" + value + '}';
    }

    /**
     * The kinds of operation. The description is the key of the operation in the state maps.
     */
    public enum OperationType {
        POWER("power"),
        DIMMING("dimming"),
        COLOR("color"),
        FAN_SPEED("fan_speed"),
        CANDLELIGHT("candlelight"),
        /** A supported feature without a value of its own. */
        NONE("none");

        private final String description;

        OperationType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }
}
