/*
 * Checks the dashboard's controllers section for an account another phone filled with a bridge, a
 * controller and a lamp. The first test reads the list's texts and opens the bridge and controller
 * settings by tapping rows. It also waits for the add menu item to appear once the mesh is heard,
 * and checks that a row holder leaves the event bus when another drawer section is shown. The
 * second test checks that an empty account shows an empty view whose tap leads to the add-device
 * screen.
 */
package com.alvafen.app.device.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.R;
import com.alvafen.app.AccountTestBase;
import com.alvafen.app.OtherPhone;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.app.device.add.AddNewDeviceActivity_;
import com.alvafen.app.device.details.RabSettingsActivity_;
import com.alvafen.domain.Item;
import com.alvafen.event.EventManager;
import com.alvafen.domain.ItemLocator;

import org.junit.Test;

import java.util.List;

import stubs.mesh.MeshNetwork;

/** The controllers section of the dashboard: controllers and remote-access bridges. */
public class ControllersListTest extends AccountTestBase {

    @Test
    public void listsTheLocationsBridgesAndControllersAndEachRowOpensItsSettings() {
        // The lamp is created so the test can show that plain devices stay out of this section.
        accountOnOtherPhone("carl@example.com")
                .create("rab", OtherPhone.hardware(401, "Porch bridge", 32))
                .create("controller", OtherPhone.hardware(601, "Hall switch", 16))
                .create("device", OtherPhone.hardware(101, "Kitchen lamp", 1));
        DashboardActivity dashboard = logIn("carl@example.com");
        openDrawerItem(dashboard, R.drawable.icon_controller);

        List<String> texts = textsOn(dashboard);
        assertTrue(texts.toString(), texts.contains("Porch bridge"));
        assertTrue(texts.contains("Hall switch"));
        assertTrue(texts.contains(dashboard.getString(R.string.rabs_section_title)));
        assertTrue(texts.contains(dashboard.getString(R.string.controllers_section_title)));
        assertTrue(!texts.contains("Kitchen lamp"));

        RecyclerView list = dashboard.findViewById(R.id.list_controller_view);
        // The holder at position 3, the controller row as the click below confirms, is kept to
        // check its event-bus registration after the section changes.
        Object controllerRow = list.findViewHolderForAdapterPosition(3);
        clickRow(list, 1);
        Intent rab = startedIntent(RabSettingsActivity_.class);
        assertNotNull(rab);
        // Position 1 is the bridge, so its settings screen must receive the RAB locator for id
        // 401.
        assertEquals(new ItemLocator(Item.Tag.RAB, 401), rab.getSerializableExtra(RabSettingsActivity_.LOCATOR_EXTRA));
        clickRow(list, 3);
        // The controller's screen is matched only by a class-name suffix, so the next started
        // intent is read instead of one looked up by class.
        Intent controller = nextStartedActivity();
        assertNotNull(controller);
        assertTrue(controller.getComponent().getClassName(), controller.getComponent().getClassName().endsWith("DetailsActivity_"));

        // Add shows once the phone reaches the mesh: it hears the kitchen lamp (the location
        // settings' answer, from Play services, absent here, resumes the app's scan).
        MeshNetwork.get().addClaimedDevice(101, 30, 1, "00:11:22:33:00:65");
        // The app's Bluetooth scan for the mesh needs fine location, so it is granted before the
        // scan resumes.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app().getBLEService().resume();
        waitFor("the add button", () -> {
            // Devices in range are heard again on each poll, so the phone keeps receiving the
            // lamp's advertising until the menu updates.
            hearDevicesInRange();
            return shadowOf(dashboard).getOptionsMenu().findItem(R.id.menu_add).isVisible();
        });
        pressMenu(dashboard, R.id.menu_add);
        assertNotNull(startedIntent(AddNewDeviceActivity_.class));

        // Another section takes the list's place: its controller row leaves the event bus.
        assertTrue(new EventManager().isRegistered(controllerRow));
        openDrawerItem(dashboard, R.drawable.icon_group);
        assertFalse(new EventManager().isRegistered(controllerRow));
    }

    @Test
    public void emptyListOffersToAddADevice() {
        // The account exists but holds no items, which leaves the controllers list empty.
        accountOnOtherPhone("dina@example.com");
        DashboardActivity dashboard = logIn("dina@example.com");
        openDrawerItem(dashboard, R.drawable.icon_controller);

        View empty = dashboard.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        press(empty);
        assertNotNull(startedIntent(AddNewDeviceActivity_.class));
    }

    /**
     * Measures and lays out the list at a fixed 1080x1920 so a holder exists for the given
     * position, taps its row, then settles so the click's work runs before callers read the
     * started intent.
     */
    private void clickRow(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        press(list.findViewHolderForAdapterPosition(position).itemView);
        settle();
    }
}
