/*
 * Registers a motion-sensor product and puts two claimed sensors, 8 and 10, on the simulated mesh.
 * Both are created on the server, but only sensor 8 carries a configuration. After sync, the test
 * opens the clone screen for sensor 8, ticks the single offered target and saves. It then checks
 * that sensor 10 receives the settings both as mesh register writes and in its server record, and
 * that the two sensors keep separate controlled-action lists.
 */
package com.alvafen.app.device.list;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.View.MeasureSpec;

import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.R;
import com.alvafen.app.ble.MeshTestBase;
import com.alvafen.app.device.details.Account;
import com.alvafen.domain.ControlledAction;
import com.google.gson.JsonObject;

import org.junit.Test;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** One sensor's settings copied to a second sensor chosen in the clone list. */
public class CloneConfigurationActivityTest extends MeshTestBase {
    private static final String EMAIL = "clone@example.com";
    private static final int VENDOR = 0x10;
    /**
     * Registers on the simulated sensor where the cloned sensitivity and first-event timer
     * settings are expected to be written.
     */
    private static final int SENSITIVITY_REGISTER = 5;
    private static final int TIMER_1_REGISTER = 3;

    @Test
    public void sensorSettingsOfOneSensorAreClonedToTheChosenOneOnTheMeshAndTheServer() {
        servers.api().addProduct(Account.product(VENDOR, 3, "Motion sensor", "CONTROLLER", "MOTION_SENSOR"));
        SimulatedDevice first = MeshNetwork.get().addClaimedDevice(8, VENDOR, 3, "00:11:22:33:44:66");
        SimulatedDevice second = MeshNetwork.get().addClaimedDevice(10, VENDOR, 3, "00:11:22:33:44:77");
        signUpAndConnect(EMAIL, first);
        JsonObject source = Account.hardware(8, "Hall sensor", VENDOR, 3, "00:11:22:33:44:66");
        JsonObject configuration = new JsonObject();
        configuration.addProperty("motion_sensitivity", 255);
        configuration.addProperty("event_1_duration", 150);
        source.add("configuration", configuration);
        Account.create(servers.api(), "controller", source);
        Account.create(servers.api(), "controller", Account.hardware(10, "Stairs sensor", VENDOR, 3, "00:11:22:33:44:77"));
        // The wait also requires sensitivity 255 on sensor 8, so it ends only once the source's
        // configuration has synced, not just the two items.
        syncUntil("sensors in the account", () -> controller(8) != null && controller(10) != null
                && controller(8).getControllerConfiguration().getMotionSensitivity() == 255);

        CloneConfigurationActivity clone = launch(CloneConfigurationActivity_.class,
                CloneConfigurationActivity_.intent(app()).itemLocator(controller(8).getLocator()).get());
        RecyclerView list = clone.findViewById(R.id.items_list_view);
        // A fixed 1080x1920 measure and layout make the RecyclerView create its row views, without
        // which getChildAt(0) would have no child to return.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Only one row is offered for two sensors; the writes below show that ticking it targets
        // sensor 10.
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        press(row.findViewById(R.id.item_check));
        press(clone.findViewById(R.id.save_cancel_bar_save));

        // Register reads return null until the app writes them, so this polls with the clock
        // advancing until the write lands.
        waitWithClock("settings on the second sensor", () -> second.getConfiguration(SENSITIVITY_REGISTER) != null);
        // The device holds converted bytes, not the JSON values 255 and 150 sent to the server.
        assertArrayEquals(new byte[]{7}, second.getConfiguration(SENSITIVITY_REGISTER));
        assertArrayEquals(new byte[]{0, 2, 30}, second.getConfiguration(TIMER_1_REGISTER));
        // The server copy is checked separately, because the mesh write and the server update
        // finish independently.
        waitWithClock("settings on the server", () -> serverController(EMAIL, 10).has("configuration")
                && serverController(EMAIL, 10).getAsJsonObject("configuration").get("motion_sensitivity").getAsInt() == 255);

        // The copy has actions of its own: an action later given to the first sensor stays off it.
        controller(8).addControlledItem(new ControlledAction(2, 8L));
        assertFalse(controller(10).getControlledActions().contains(new ControlledAction(2, 8L)));
    }
}
