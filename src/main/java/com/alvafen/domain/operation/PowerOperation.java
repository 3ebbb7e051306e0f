package com.alvafen.domain.operation;

import com.alvafen.domain.OperableItem;

/**
 * On/off of an item. It is a dimming operation that only knows off (0) and full (255), so it can
 * stand wherever a dimming operation is expected; any value above 0 counts as on.
 */
public class PowerOperation extends DimmingOperation {

    public PowerOperation(OperableItem operableItem) {
        super(operableItem);
    }

    @Override
    public OperationType getType() {
        return OperationType.POWER;
    }

    public void set(boolean on) {
        set(on, true);
    }

    public void set(boolean on, boolean syncPendings) {
        set(on ? getMax() : getMin(), syncPendings);
    }

    @Override
    public void on() {
        set(true);
    }

    @Override
    public void off() {
        set(false);
    }

    @Override
    public void toggleOn() {
        if (!isOn()) {
            on();
        }
    }

    @Override
    public void toggleOff() {
        if (isOn()) {
            off();
        }
    }
}
