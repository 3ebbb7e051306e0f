/*
 * Two tests drive a motion sensor's details screen and check what its sub-screens' choices write
 * to the simulated sensor and to the server's configuration. Each test claims the sensor (avid 8)
 * on the simulated mesh, creates it in the account and syncs it in before opening details through
 * startControllersDetails. The first test picks the highest sensitivity on the level screen. The
 * second test, with the sensor associated to a lamp, picks full night on the stand-by event's time
 * delay. Each sub-screen's choice travels back to details, and only the save on details sends it.
 * Each test then waits for the matching register and server field.
 */
package com.alvafen.app.device.details;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.alvafen.R;
import com.alvafen.app.ble.MeshTestBase;
import com.alvafen.domain.Controller;
import com.alvafen.domain.ControllerConfiguration;
import com.google.gson.JsonObject;

import org.junit.Test;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** A motion sensor of the account: its sensitivity, set on the level sub-screen and saved. */
public class EcoControllerDetailsActivityTest extends MeshTestBase {
    private static final String EMAIL = "eco@example.com";
    private static final int VENDOR = 0x10;
    private static final int SENSITIVITY_REGISTER = 5;
    private static final int DAYLIGHT_MODE_REGISTER = 26;

    private Controller sensor() {
        return controller(8);
    }

    @Test
    public void sensitivityChosenOnTheLevelScreenIsWrittenToTheSensorAndTheServer() {
        servers.api().addProduct(Account.product(VENDOR, 3, "Motion sensor", "CONTROLLER", "MOTION_SENSOR"));
        SimulatedDevice device = MeshNetwork.get().addClaimedDevice(8, VENDOR, 3, "00:11:22:33:44:66");
        signUpAndConnect(EMAIL, device);
        Account.create(servers.api(), "controller", Account.hardware(8, "Sensor", VENDOR, 3, "00:11:22:33:44:66"));
        syncUntil("sensor in the account", () -> sensor() != null);
        // The type check comes first, since this details screen and its registers belong to the
        // ECO_SENSOR type.
        assertEquals(ControllerConfiguration.Type.ECO_SENSOR, sensor().getControllerConfiguration().getType());

        BaseControllersDetailsActivity.Companion.startControllersDetails(dashboard, sensor());
        EcoControllerDetailsActivity details = launch(EcoControllerDetailsActivity_.class, waitForStart(EcoControllerDetailsActivity_.class));
        press(details.findViewById(R.id.motion_cell));
        LevelConfigActivity level = launch(LevelConfigActivity_.class, waitForStart(LevelConfigActivity_.class));
        press(level.findViewById(R.id.motion_100));
        pressMenu(level, android.R.id.home); // a sensitivity is saved on leaving
        // Waits for details to be resumed before pressing save, so the sensitivity taken back from
        // the level screen is part of what gets saved.
        waitFor("the details back", () -> resumed(details));
        pressMenu(details, R.id.save);

        waitWithClock("sensitivity on the sensor", () -> device.getConfiguration(SENSITIVITY_REGISTER) != null);
        // The motion_100 choice is expected as byte 7 in register 5 but as 255 in the server's
        // motion_sensitivity, so the two sides hold different values for one choice.
        assertArrayEquals(new byte[]{7}, device.getConfiguration(SENSITIVITY_REGISTER));
        // The has check runs first because getAsJsonObject gives null until the configuration is
        // uploaded, and the get on it would then fail.
        waitWithClock("sensitivity on the server", () -> serverController(EMAIL, 8).has("configuration")
                && serverController(EMAIL, 8).getAsJsonObject("configuration").get("motion_sensitivity").getAsInt() == 255);
    }

    @Test
    public void fullNightChosenForTheStandByEventTurnsTheSensorsDaylightModeOnAndIsKeptOnTheServer() {
        // Its own email, so serverController below reads this account's records.
        String email = "daylight@example.com";
        servers.api().addProduct(Account.product(VENDOR, 1, "Lamp", "ON_OFF", "DIM"));
        servers.api().addProduct(Account.product(VENDOR, 3, "Motion sensor", "CONTROLLER", "MOTION_SENSOR"));
        SimulatedDevice lamp = MeshNetwork.get().addClaimedDevice(7, VENDOR, 1, "00:11:22:33:44:55");
        SimulatedDevice device = MeshNetwork.get().addClaimedDevice(8, VENDOR, 3, "00:11:22:33:44:66");
        // Signing up comes before the items are created, because Account.change sends them with
        // the signed-in user's token.
        signUpAndConnect(email, lamp);
        Account.create(servers.api(), "device", Account.hardware(7, "Lamp", VENDOR, 1, "00:11:22:33:44:55"));
        // Created already associated with the lamp through target_type and target_avid. This is
        // what the sync below waits for by testing getOperableItem.
        JsonObject associated = Account.hardware(8, "Sensor", VENDOR, 3, "00:11:22:33:44:66");
        associated.addProperty("target_type", "device");
        associated.addProperty("target_avid", 7);
        Account.create(servers.api(), "controller", associated);
        syncUntil("sensor and lamp in the account", () -> sensor() != null && sensor().getOperableItem() != null);

        BaseControllersDetailsActivity.Companion.startControllersDetails(dashboard, sensor());
        EcoControllerDetailsActivity details = launch(EcoControllerDetailsActivity_.class, waitForStart(EcoControllerDetailsActivity_.class));
        press(details.findViewById(R.id.standby_setting));
        MotionEventSettingsActivity standBy = launch(MotionEventSettingsActivity_.class, waitForStart(MotionEventSettingsActivity_.class));
        View duration = standBy.findViewById(R.id.duration_cell);
        // Pressing the cell before it has a click listener would do nothing, so the test waits
        // until it has one.
        waitWithClock("duration shown", duration::hasOnClickListeners);
        press(duration);
        TimeDelayConfigActivity delay = launch(TimeDelayConfigActivity_.class, waitForStart(TimeDelayConfigActivity_.class));
        press(delay.findViewById(R.id.full_night_switch));
        // Each screen is left in turn, and the test waits for the screen below it to resume. This
        // carries the delay's choice through stand-by into details before the save.
        pressMenu(delay, R.id.menu_save);
        waitFor("the stand-by screen back", () -> resumed(standBy));
        pressMenu(standBy, android.R.id.home);
        waitFor("the details back", () -> resumed(details));
        pressMenu(details, R.id.save);

        waitWithClock("daylight mode on the sensor", () -> device.getConfiguration(DAYLIGHT_MODE_REGISTER) != null);
        // Full night is expected to set register 26 to 1 and the server's daylight_mode to true.
        assertArrayEquals(new byte[]{1}, device.getConfiguration(DAYLIGHT_MODE_REGISTER));
        waitWithClock("daylight mode on the server", () -> serverController(email, 8).has("configuration")
                && serverController(email, 8).getAsJsonObject("configuration").get("daylight_mode").getAsBoolean());
    }
}
