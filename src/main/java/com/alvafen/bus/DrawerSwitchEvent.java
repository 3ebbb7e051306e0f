package com.alvafen.bus;

import com.alvafen.app.device.DrawerItem;

/**
 * Posted when the switch of a drawer item was toggled.
 */
public class DrawerSwitchEvent {

    private final boolean checked;
    private final DrawerItem item;

    public DrawerSwitchEvent(boolean checked, DrawerItem item) {
        this.checked = checked;
        this.item = item;
    }

    public boolean isChecked() {
        return checked;
    }

    public DrawerItem getItem() {
        return item;
    }
}
