package com.alvafen.app.device.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.R;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.app.settings.ClaimedDeviceTestBase;
import com.alvafen.event.EventManager;
import com.alvafen.util.MultipleStateSeekBar;

import org.junit.Test;

import java.util.List;

/** A device's row on the dashboard's device list. */
public class OperableItemListItemViewHolderTest extends ClaimedDeviceTestBase {

    @Test
    public void rowDimmerSetsTheDeviceLevel() {
        DashboardActivity dashboard = claimedDevice("row@example.com", 1, "Desk lamp");
        connectMesh();
        waitFor("the device's row", () -> !viewsOf(dashboard.getWindow().getDecorView(), MultipleStateSeekBar.class).isEmpty());
        List<MultipleStateSeekBar> dimmers = viewsOf(dashboard.getWindow().getDecorView(), MultipleStateSeekBar.class);
        SeekBar dimmer = dimmers.get(0);

        // a drag to 128 and the finger lifted, as the framework reports it
        SeekBar.OnSeekBarChangeListener listener = shadowOf(dimmer).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(dimmer);
        dimmer.setProgress(128);
        listener.onProgressChanged(dimmer, 128, true);
        listener.onStopTrackingTouch(dimmer);

        waitWhileTimePasses("level 128", () -> simulated.getDimLevel() == 128);
        assertEquals(128, device.dim());
        // The lamp was off: the model and the row now say on.
        assertTrue(device.isOn());
        assertTrue(dashboard.findViewById(R.id.item_device_label).isSelected());

        // Another section takes the dashboard's place: the list's row leaves the event bus.
        View row = dimmer;
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        Object holder = ((RecyclerView) row.getParent()).getChildViewHolder(row);
        assertTrue(new EventManager().isRegistered(holder));
        openDrawerItem(dashboard, R.drawable.icon_group);
        assertFalse(new EventManager().isRegistered(holder));
    }
}
