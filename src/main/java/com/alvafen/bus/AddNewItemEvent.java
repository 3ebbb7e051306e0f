package com.alvafen.bus;

import com.alvafen.domain.HardwareDescriptorable;

/**
 * Posted when a found device is checked or unchecked in the list of devices to add.
 */
public class AddNewItemEvent {

    private final HardwareDescriptorable hardwareDescriptorable;
    private final boolean selected;

    public AddNewItemEvent(HardwareDescriptorable hardwareDescriptorable, boolean selected) {
        this.hardwareDescriptorable = hardwareDescriptorable;
        this.selected = selected;
    }

    public HardwareDescriptorable getHardwareDescriptorable() {
        return hardwareDescriptorable;
    }

    public boolean isSelected() {
        return selected;
    }
}
