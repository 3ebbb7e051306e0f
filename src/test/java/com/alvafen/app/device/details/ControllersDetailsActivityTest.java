/*
 * Checks that associating a switch controller with a lamp from the controller's details screen
 * reaches both the simulated controller and the server. The lamp (avid 7) and the switch (avid 8)
 * are claimed on the simulated mesh, created in the account as another phone would create them,
 * and then synced in. The details screen opens the association picker, whose first row is pressed;
 * the picker's result is handed back to details before saving. The controller must then hold
 * association 0 as {7, 0}, and the server's controller record must hold a target_avid of 7.
 */
package com.alvafen.app.device.details;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.alvafen.R;
import com.alvafen.app.ble.MeshTestBase;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Item;
import com.google.gson.JsonObject;

import org.junit.Test;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** A controller of the account, opened from the controllers list: its association to an item. */
public class ControllersDetailsActivityTest extends MeshTestBase {
    private static final String EMAIL = "ctrl@example.com";
    private static final int VENDOR = 0x10;

    /**
     * Null until sync has brought controller 8 into the current location, which is why the sync
     * condition tests for null first.
     */
    private Controller controller() {
        return (Controller) location().getItem(Item.Tag.CONTROLLER, 8);
    }

    /**
     * Reads the server's stored record for controller 8 in the user's current location, so the
     * test sees what the app uploaded rather than its local model.
     */
    private JsonObject serverController() {
        return servers.api().object(EMAIL, servers.api().currentLocation(EMAIL), "controllers", 8);
    }

    @Test
    public void itemPickedForAControllerIsAssociatedOnTheControllerAndTheServer() {
        servers.api().addProduct(Account.product(VENDOR, 1, "Lamp", "ON_OFF", "DIM"));
        servers.api().addProduct(Account.product(VENDOR, 9, "Switch", "CONTROLLER"));
        SimulatedDevice lamp = MeshNetwork.get().addClaimedDevice(7, VENDOR, 1, "00:11:22:33:44:55");
        SimulatedDevice device = MeshNetwork.get().addClaimedDevice(8, VENDOR, 9, "00:11:22:33:44:66");
        // Signing up comes before the items are created, because Account.change sends them with
        // the signed-in user's authentication token.
        signUpAndConnect(EMAIL, lamp);
        Account.create(servers.api(), "device", Account.hardware(7, "Lamp", VENDOR, 1, "00:11:22:33:44:55"));
        Account.create(servers.api(), "controller", Account.hardware(8, "Switch", VENDOR, 9, "00:11:22:33:44:66"));
        // Waits for the lamp as well as the controller, so the picker has the lamp to offer when
        // it opens.
        syncUntil("controller in the account", () -> controller() != null && location().getDevices().size() == 1);

        BaseControllersDetailsActivity.Companion.startControllersDetails(dashboard, controller());
        ControllersDetailsActivity details = launch(ControllersDetailsActivity_.class, waitForStart(ControllersDetailsActivity_.class));
        press(details.findViewById(R.id.text_create));
        Intent pickerIntent = waitForStart(SensorAssociationActivity_.class);
        SensorAssociationActivity picker = launch(SensorAssociationActivity_.class, pickerIntent);
        ListView list = picker.findViewById(R.id.association_list);
        press(list.getChildAt(0));
        // Hands the picker's result code and intent to the details screen, as returning from the
        // picker would. Without this step, details never learns which item was picked, and the
        // save would carry no association.
        shadowOf(details).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        press(details.findViewById(R.id.save_cancel_bar_save));

        waitWithClock("association on the controller", () -> device.getLegacyAssociations().containsKey(0));
        // Association slot 0 is expected to hold the lamp's avid 7 followed by 0.
        assertArrayEquals(new int[]{7, 0}, device.getLegacyAssociations().get(0));
        waitWithClock("association on the server", () -> serverController().has("target_avid"));
        // The server side stores the same pick as the controller's target_avid.
        assertEquals(7, serverController().get("target_avid").getAsLong());
    }
}
