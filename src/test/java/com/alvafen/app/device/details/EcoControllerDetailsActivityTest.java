package com.alvafen.app.device.details;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.alvafen.R;
import com.alvafen.app.ble.MeshTestBase;
import com.alvafen.domain.Controller;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.Item;
import com.google.gson.JsonObject;

import org.junit.Test;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** A motion sensor of the account: its sensitivity, set on the level sub-screen and saved. */
public class EcoControllerDetailsActivityTest extends MeshTestBase {
    private static final String EMAIL = "eco@example.com";
    private static final int VENDOR = 0x10;
    private static final int SENSITIVITY_REGISTER = 5;

    private Controller sensor() {
        return (Controller) location().getItem(Item.Tag.CONTROLLER, 8);
    }

    private JsonObject serverSensor() {
        return servers.api().object(EMAIL, servers.api().currentLocation(EMAIL), "controllers", 8);
    }

    @Test
    public void sensitivityChosenOnTheLevelScreenIsWrittenToTheSensorAndTheServer() {
        servers.api().addProduct(Account.product(VENDOR, 3, "Motion sensor", "CONTROLLER", "MOTION_SENSOR"));
        SimulatedDevice device = MeshNetwork.get().addClaimedDevice(8, VENDOR, 3, "00:11:22:33:44:66");
        signUpAndConnect(EMAIL, device);
        Account.create(servers.api(), "controller", Account.hardware(8, "Sensor", VENDOR, 3, "00:11:22:33:44:66"));
        syncUntil("sensor in the account", () -> sensor() != null);
        assertEquals(ControllerConfiguration.Type.ECO_SENSOR, sensor().getControllerConfiguration().getType());

        BaseControllersDetailsActivity.Companion.startControllersDetails(dashboard, sensor());
        EcoControllerDetailsActivity details = launch(EcoControllerDetailsActivity_.class, waitForStart(EcoControllerDetailsActivity_.class));
        details.findViewById(R.id.motion_cell).performClick();
        LevelConfigActivity level = launch(LevelConfigActivity_.class, waitForStart(LevelConfigActivity_.class));
        level.findViewById(R.id.motion_100).performClick();
        level.onSaveSelected();
        settle();
        shadowOf(details).clickMenuItem(R.id.save);

        waitWithClock("sensitivity on the sensor", () -> device.getConfiguration(SENSITIVITY_REGISTER) != null);
        assertArrayEquals(new byte[]{7}, device.getConfiguration(SENSITIVITY_REGISTER));
        waitWithClock("sensitivity on the server", () -> serverSensor().has("configuration")
                && serverSensor().getAsJsonObject("configuration").get("motion_sensitivity").getAsInt() == 255);
    }
}
