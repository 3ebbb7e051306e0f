/*
 * Checks that picking an item for a keypad's second button writes that one association to the
 * simulated keypad and to the server. A lamp (avid 7) and a keypad (avid 8) are claimed, created
 * in the account and synced in, and the keypad must be typed SCENE_CONTROLLER. On details, the
 * second button's cell opens the association picker, whose first row is pressed, and its result is
 * handed back to details. No save follows: the keypad's button-2 table must gain the lamp's avid,
 * and the server's targets must list index 2 with avid 7.
 */
package com.alvafen.app.device.details;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.alvafen.R;
import com.alvafen.app.ble.MeshTestBase;
import com.alvafen.domain.Controller;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.Item;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** A scene controller (keypad): the item one of its buttons controls. */
public class SceneControllerDetailsActivityTest extends MeshTestBase {
    private static final String EMAIL = "keypad@example.com";
    private static final int VENDOR = 0x10;

    private Controller keypad() {
        return (Controller) location().getItem(Item.Tag.CONTROLLER, 8);
    }

    /**
     * Falls back to an empty array when the server has no targets yet, so the wait's size() check
     * reads 0 instead of failing on null.
     */
    private JsonArray serverTargets() {
        JsonObject keypad = servers.api().object(EMAIL, servers.api().currentLocation(EMAIL), "controllers", 8);
        return keypad.has("targets") ? keypad.getAsJsonArray("targets") : new JsonArray();
    }

    @Test
    public void itemPickedForTheSecondButtonIsAssociatedToThatButtonOnTheKeypadAndTheServer() {
        servers.api().addProduct(Account.product(VENDOR, 1, "Lamp", "ON_OFF", "DIM"));
        servers.api().addProduct(Account.product(VENDOR, 6, "Keypad", "CONTROLLER", "CUSTOM_ASSOCIATION", "MULTIPLE_CONTROLLER"));
        SimulatedDevice lamp = MeshNetwork.get().addClaimedDevice(7, VENDOR, 1, "00:11:22:33:44:55");
        SimulatedDevice device = MeshNetwork.get().addClaimedDevice(8, VENDOR, 6, "00:11:22:33:44:66");
        signUpAndConnect(EMAIL, lamp);
        Account.create(servers.api(), "device", Account.hardware(7, "Lamp", VENDOR, 1, "00:11:22:33:44:55"));
        Account.create(servers.api(), "controller", Account.hardware(8, "Keypad", VENDOR, 6, "00:11:22:33:44:66"));
        // Waits for the lamp as well, so the picker's first row is the lamp when it opens.
        syncUntil("keypad in the account", () -> keypad() != null && location().getDevices().size() == 1);
        assertEquals(ControllerConfiguration.Type.SCENE_CONTROLLER, keypad().getControllerConfiguration().getType());

        BaseControllersDetailsActivity.Companion.startControllersDetails(dashboard, keypad());
        SceneControllerDetailsActivity details = launch(SceneControllerDetailsActivity_.class,
                waitForStart(SceneControllerDetailsActivity_.class));
        // Cell 2 stands for the keypad's second button, which the table and the index below are
        // checked against.
        press(details.findViewById(R.id.associated_device_cell_2));
        Intent pickerIntent = waitForStart(SensorAssociationActivity_.class);
        SensorAssociationActivity picker = launch(SensorAssociationActivity_.class, pickerIntent);
        ListView list = picker.findViewById(R.id.association_list);
        press(list.getChildAt(0));
        // Hands the picker's result to details, as returning from the picker would. Receiving it
        // alone is expected to write the association, without a save.
        shadowOf(details).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        waitWithClock("button 2 on the keypad", () -> device.getTable(SimulatedDevice.ASSOCIATION_2).containsKey(2));
        int[] row = device.getTable(SimulatedDevice.ASSOCIATION_2).get(2);
        // The row holds the avid as two values, high then low. For avid 7 the row starts 0, 7, so
        // (0 << 8) | 7 = 7.
        assertEquals(7, (row[0] << 8) | row[1]);
        waitWithClock("button 2 on the server", () -> serverTargets().size() == 1);
        JsonObject target = serverTargets().get(0).getAsJsonObject();
        // The server keeps the button number as index 2 next to the lamp's avid.
        assertEquals(2, target.get("index").getAsInt());
        assertEquals(7, target.get("avid").getAsLong());
    }
}
