package com.alvafen.domain.operation;

import com.alvafen.domain.OperableItem;

/**
 * The dimming level of an item, 0 (off) to 255 (full). Switching off keeps the last level, so
 * switching on again returns to it.
 */
public class DimmingOperation extends BoundedOperation {

    public static final int MIN = 0;
    public static final int MAX = 255;

    public DimmingOperation(OperableItem operableItem) {
        super(operableItem);
    }

    @Override
    public OperationType getType() {
        return OperationType.DIMMING;
    }

    @Override
    public int getMin() {
        return MIN;
    }

    @Override
    public int getMax() {
        return MAX;
    }

    public boolean isOn() {
        return get() > getMin();
    }

    /**
     * Full level.
     */
    public void on() {
        set(getMax());
    }

    public void off() {
        rememberLevel();
        set(getMin());
    }

    public void toggle() {
        if (isOn()) {
            toggleOff();
        } else {
            toggleOn();
        }
    }

    /**
     * Back to the last level the item had, or full when there is none; nothing when already on.
     */
    public void toggleOn() {
        if (!isOn()) {
            int last = lastLevel();
            set(last > getMin() ? last : getMax());
        }
    }

    public void toggleOff() {
        if (isOn()) {
            off();
        }
    }

    private void rememberLevel() {
        if (operableItem != null && get() > getMin()) {
            operableItem.lastDim(get());
        }
    }

    private int lastLevel() {
        return operableItem != null ? operableItem.dimLastValue() : getMax();
    }
}
