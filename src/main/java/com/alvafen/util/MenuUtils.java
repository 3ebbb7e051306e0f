package com.alvafen.util;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;

/**
 * The action-bar item that shows how the app reaches the mesh (Bluetooth, bridge, ...).
 */
public final class MenuUtils {

    private MenuUtils() {
    }

    /**
     * Sets the item's icon and title to the connection type; the icon is drawn selected while
     * connected and plain otherwise.
     */
    public static void updateMenuConnectionType(MenuItem item, boolean connected, Drawable icon, String title) {
        if (item == null) {
            return;
        }
        if (icon != null) {
            icon.mutate();
            icon.setState(connected ? new int[]{android.R.attr.state_selected} : new int[]{});
            item.setIcon(icon);
        }
        item.setTitle(title);
        item.setVisible(true);
    }
}
