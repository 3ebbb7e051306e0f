/*
 * Checks that picking a colour on the palette for a backlight keypad writes it to the simulated
 * controller and to the server, with no save step. The keypad (avid 8, vendor 0x16, product 0x03)
 * is claimed, created in the account and synced, and must come in typed as CREE_BACKLIGHT. Its
 * details screen opens the palette, and the fourth cell is pressed. The test then expects register
 * 18 to hold cyan's colour bytes, register 19 to hold the on byte, the server configuration to
 * hold color_index 4 and the colour, and the details cell to show "4".
 */
package com.alvafen.app.device.details;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import com.alvafen.R;
import com.alvafen.app.ble.MeshTestBase;
import com.alvafen.domain.Controller;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.Item;
import com.google.gson.JsonObject;

import org.junit.Test;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** A backlight controller's colour, picked on the palette. */
public class CreeBacklightControllerDetailsActivityTest extends MeshTestBase {
    private static final String EMAIL = "backlight@example.com";
    private static final int VENDOR = 0x16;
    private static final int PRODUCT = 0x03;
    private static final int COLOR_REGISTER = 18;
    private static final int ON_OFF_REGISTER = 19;
    /**
     * As an ARGB int, alpha FF, red 00, green FF, blue FF; read as a signed int, it is -16711681.
     */
    private static final int CYAN = 0xFF00FFFF;

    private Controller controller() {
        return (Controller) location().getItem(Item.Tag.CONTROLLER, 8);
    }

    /**
     * Falls back to an empty object when the controller has no configuration yet. The wait's
     * has("color_index") then reads false instead of failing on a null object.
     */
    private JsonObject serverConfiguration() {
        JsonObject controller = servers.api().object(EMAIL, servers.api().currentLocation(EMAIL), "controllers", 8);
        return controller.has("configuration") ? controller.getAsJsonObject("configuration") : new JsonObject();
    }

    @Test
    public void colourPickedOnThePaletteIsWrittenToTheControllerAndTheServer() {
        servers.api().addProduct(Account.product(VENDOR, PRODUCT, "Backlight keypad", "CONTROLLER"));
        SimulatedDevice device = MeshNetwork.get().addClaimedDevice(8, VENDOR, PRODUCT, "00:11:22:33:44:66");
        signUpAndConnect(EMAIL, device);
        Account.create(servers.api(), "controller", Account.hardware(8, "Keypad", VENDOR, PRODUCT, "00:11:22:33:44:66"));
        syncUntil("controller in the account", () -> controller() != null);
        assertEquals(ControllerConfiguration.Type.CREE_BACKLIGHT, controller().getControllerConfiguration().getType());

        BaseControllersDetailsActivity.Companion.startControllersDetails(dashboard, controller());
        CreeBacklightControllerDetailsActivity details = launch(CreeBacklightControllerDetailsActivity_.class,
                waitForStart(CreeBacklightControllerDetailsActivity_.class));
        press(details.findViewById(R.id.color_selected_cell));
        PaletteActivity palette = launch(PaletteActivity_.class, waitForStart(PaletteActivity_.class));
        GridView grid = palette.findViewById(R.id.palette_grid);
        // The fourth cell, at child index 3, is expected to stand for colour index 4 and for cyan.
        press(grid.getChildAt(3));
        // No save is pressed on this screen; the pick alone is expected to reach the keypad and
        // the server.
        settle();

        waitWithClock("colour on the controller", () -> device.getConfiguration(COLOR_REGISTER) != null);
        // Three bytes, 0, 0xFF and 0xFF, are the red, green and blue parts of CYAN without its
        // alpha byte.
        assertArrayEquals(new byte[]{0, (byte) 0xFF, (byte) 0xFF}, device.getConfiguration(COLOR_REGISTER));
        waitWithClock("backlight on", () -> device.getConfiguration(ON_OFF_REGISTER) != null);
        // Picking a colour also switches the backlight on: register 19 is expected to hold the
        // single byte 0xFF.
        assertArrayEquals(new byte[]{(byte) 0xFF}, device.getConfiguration(ON_OFF_REGISTER));
        waitWithClock("colour on the server", () -> serverConfiguration().has("color_index"));
        assertEquals(4, serverConfiguration().get("color_index").getAsInt());
        // Read as a long and narrowed to int. A value stored as the unsigned 4278255615 then has
        // the same bits as CYAN, which is negative as an int.
        assertEquals(CYAN, (int) serverConfiguration().get("color").getAsLong());
        // The details cell shows the colour index as text, not the colour itself.
        assertEquals("4", ((CustomCellView) details.findViewById(R.id.color_selected_cell)).getValue());
    }
}
