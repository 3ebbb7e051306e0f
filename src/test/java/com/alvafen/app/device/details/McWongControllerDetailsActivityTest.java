/*
 * Three tests drive an occupancy sensor's details screen. Each test sets one value on a sub-screen
 * and checks the register on the simulated sensor and the field in the server's configuration.
 * occupancySensorInTheAccount sets up each account under its own email, and serverController reads
 * back under that same email. The three values are the first time delay, set on number pickers;
 * the motion level; and the sensitivity. Each sub-screen is saved there, and no save is pressed on
 * details.
 */
package com.alvafen.app.device.details;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.NumberPicker;

import com.alvafen.R;
import com.alvafen.app.ble.MeshTestBase;
import com.alvafen.domain.Controller;
import com.alvafen.domain.ControllerConfiguration;

import org.junit.Test;

import stubs.mesh.SimulatedDevice;

/** An occupancy sensor's first time delay, set on the time delay sub-screen. */
public class McWongControllerDetailsActivityTest extends MeshTestBase {
    private static final String EMAIL = "delay@example.com";
    private static final int VENDOR = 0x10;
    /**
     * Register numbers on the simulated sensor for the time delay, the motion level and the
     * sensitivity.
     */
    private static final int TIMER_1_REGISTER = 3;
    private static final int MOTION_LEVEL_REGISTER = 8;
    private static final int SENSITIVITY_REGISTER = 5;

    private Controller sensor() {
        return controller(8);
    }

    @Test
    public void timeDelayChosenOnItsScreenIsWrittenToTheSensorAndTheServer() {
        SimulatedDevice device = occupancySensorInTheAccount(EMAIL, VENDOR);
        // The type check confirms that the sensor came in as MC_WONG_SENSOR, the type this details
        // screen is for.
        assertEquals(ControllerConfiguration.Type.MC_WONG_SENSOR, sensor().getControllerConfiguration().getType());

        BaseControllersDetailsActivity.Companion.startControllersDetails(dashboard, sensor());
        McWongControllerDetailsActivity details = launch(McWongControllerDetailsActivity_.class,
                waitForStart(McWongControllerDetailsActivity_.class));
        // The pickers are set directly rather than scrolled, so saving reads 0 h, 2 min and 30 s.
        press(details.findViewById(R.id.time_delay_1_cell));
        TimeDelayConfigActivity delay = launch(TimeDelayConfigActivity_.class, waitForStart(TimeDelayConfigActivity_.class));
        ((NumberPicker) delay.findViewById(R.id.hour_picker)).setValue(0);
        ((NumberPicker) delay.findViewById(R.id.minute_picker)).setValue(2);
        ((NumberPicker) delay.findViewById(R.id.second_picker)).setValue(30);
        // Saved from the delay screen's menu; nothing is saved on details afterwards.
        pressMenu(delay, R.id.menu_save);

        // Waits for exactly three bytes, one each for hours, minutes and seconds, so a write of
        // another length does not end the wait.
        waitWithClock("delay on the sensor", () -> device.getConfiguration(TIMER_1_REGISTER) != null
                && device.getConfiguration(TIMER_1_REGISTER).length == 3);
        // The three bytes map straight onto the picker values: 0, 2 and 30.
        assertArrayEquals(new byte[]{0, 2, 30}, device.getConfiguration(TIMER_1_REGISTER));
        // The server holds the same delay in seconds: 0·3600 + 2·60 + 30 = 150.
        waitWithClock("delay on the server", () -> serverController(EMAIL, 8).has("configuration")
                && serverController(EMAIL, 8).getAsJsonObject("configuration").get("time_delay_1").getAsInt() == 150);
    }

    @Test
    public void motionLevelChosenOnTheLevelScreenIsWrittenToTheSensorAndTheServer() {
        SimulatedDevice device = occupancySensorInTheAccount("level@example.com", VENDOR);

        BaseControllersDetailsActivity.Companion.startControllersDetails(dashboard, sensor());
        McWongControllerDetailsActivity details = launch(McWongControllerDetailsActivity_.class,
                waitForStart(McWongControllerDetailsActivity_.class));
        press(details.findViewById(R.id.motion_level_cell));
        LevelConfigActivity level = launch(LevelConfigActivity_.class, waitForStart(LevelConfigActivity_.class));
        press(level.findViewById(R.id.motion_50));
        // Here the level screen is saved with its own save button, while the eco sensor's level
        // screen saves on leaving.
        press(level.findViewById(R.id.save_cancel_bar_save));

        waitWithClock("level on the sensor", () -> device.getConfiguration(MOTION_LEVEL_REGISTER) != null);
        // motion_50 is expected as 128 on both sides. The cast is needed because Java bytes run
        // from −128 to 127, so the array holds −128, the same bits as 0x80.
        assertArrayEquals(new byte[]{(byte) 128}, device.getConfiguration(MOTION_LEVEL_REGISTER));
        waitWithClock("level on the server", () -> serverController("level@example.com", 8).has("configuration")
                && serverController("level@example.com", 8).getAsJsonObject("configuration").get("motion_level").getAsInt() == 128);
    }

    @Test
    public void sensitivityChosenOnItsScreenIsWrittenToTheSensorAndTheServer() {
        SimulatedDevice device = occupancySensorInTheAccount("sense@example.com", VENDOR);

        BaseControllersDetailsActivity.Companion.startControllersDetails(dashboard, sensor());
        McWongControllerDetailsActivity details = launch(McWongControllerDetailsActivity_.class,
                waitForStart(McWongControllerDetailsActivity_.class));
        press(details.findViewById(R.id.sensitivity_cell));
        SensitivityConfigActivity sensitivity = launch(SensitivityConfigActivity_.class, waitForStart(SensitivityConfigActivity_.class));
        // Medium is expected as value 2, both in register 5 and in the server's sensitivity field.
        press(sensitivity.findViewById(R.id.sensitivity_medium));
        press(sensitivity.findViewById(R.id.save_cancel_bar_save));

        waitWithClock("sensitivity on the sensor", () -> device.getConfiguration(SENSITIVITY_REGISTER) != null);
        assertArrayEquals(new byte[]{2}, device.getConfiguration(SENSITIVITY_REGISTER));
        waitWithClock("sensitivity on the server", () -> serverController("sense@example.com", 8).has("configuration")
                && serverController("sense@example.com", 8).getAsJsonObject("configuration").get("sensitivity").getAsInt() == 2);
    }
}
