/*
 * Drives a sensor's behaviours list through adding one behaviour. From the empty list it opens the
 * settings screen, opens each of its four time and mode cells and leaves them with back, then
 * saves from the menu. It then waits until the simulated sensor holds a schedule and the app's
 * copy of controller 8 holds one behaviour. Last, it checks that the sensor holds exactly one
 * schedule.
 */
package com.alvafen.app.device.details;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.alvafen.R;
import com.alvafen.app.ble.MeshTestBase;
import com.alvafen.domain.Controller;

import org.junit.Test;

import stubs.mesh.SimulatedDevice;

/** A behaviour added from a sensor's behaviours list: its times and modes chosen, then saved. */
public class BehaviorsSettingsActivityTest extends MeshTestBase {
    private static final String EMAIL = "behave@example.com";
    private static final int VENDOR = 0x10;

    /**
     * Looked up again on every call rather than kept, so the wait after saving reads the
     * behaviours as they stand at that moment.
     */
    private Controller sensor() {
        return controller(8);
    }

    /** Opens the sub-screen the cell starts and leaves it as the user does (back), which posts its choice. */
    private void chooseOn(Activity settings, int cell, Class<? extends Activity> screen) {
        press(settings.findViewById(cell));
        Activity sub = launch(screen, waitForStart(screen));
        sub.onBackPressed();
        // The next cell is pressed only after settings is resumed again, so the four choices are
        // made one at a time and in this order.
        waitFor("the settings back", () -> resumed(settings));
    }

    @Test
    public void behaviourAddedFromTheListIsWrittenToTheSensorAndKeptOnIt() {
        SimulatedDevice device = occupancySensorInTheAccount(EMAIL, VENDOR);

        BehaviorsListActivity list = launch(BehaviorsListActivity_.class,
                BehaviorsListActivity_.intent(app()).controllerLocator(sensor().getLocator()).get());
        press(list.findViewById(R.id.empty));
        BehaviorsSettingsActivity settings = launch(BehaviorsSettingsActivity_.class, waitForStart(BehaviorsSettingsActivity_.class));
        chooseOn(settings, R.id.behavior_cell_from, BehaviorTimeActivity_.class);
        chooseOn(settings, R.id.behavior_cell_modes_from, BehaviorModesActivity_.class);
        chooseOn(settings, R.id.behavior_cell_to, BehaviorTimeActivity_.class);
        chooseOn(settings, R.id.behavior_cell_modes_to, BehaviorModesActivity_.class);
        pressMenu(settings, R.id.menu_save);

        // Both sides are waited on because the save reaches the sensor and the app's own model
        // separately.
        waitWithClock("behaviour on the sensor", () -> !device.getSchedules().isEmpty());
        waitWithClock("behaviour kept", () -> sensor().getBehaviors().size() == 1);
        // Checked after both waits: the count of exactly one rules out the save writing the
        // behaviour to the sensor more than once.
        assertEquals(1, device.getSchedules().size());
    }
}
