package com.alvafen.app.countdown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.alvafen.R;
import com.alvafen.app.DeviceAccountTestBase;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.domain.OperableItem;

import org.junit.Test;

import java.time.Duration;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** A countdown set on the countdown screen switches the lamp off when it ends. */
public class CountdownServiceTest extends DeviceAccountTestBase {

    private static final String EMAIL = "countdown@example.com";

    @Test
    public void countdownSwitchesTheLampOffWhenItEnds() throws Exception {
        DashboardActivity dashboard = signUpClosingScreens(EMAIL);
        addDeviceOnTheServer(7, 30, 1, "AA:BB:CC:00:00:07", "1.0.0");
        waitLong("the lamp in the account", () -> item(7) != null);
        SimulatedDevice lamp = MeshNetwork.get().addClaimedDevice(7, 30, 1, "AA:BB:CC:00:00:07");
        connectMesh(lamp);
        lamp.setDimLevel(200);
        lamp.pushDimLevel();
        OperableItem item = (OperableItem) item(7);
        waitFor("the lamp on in the app", item::isOn);

        CountdownActivity screen = launch(CountdownActivity_.class,
                CountdownActivity_.intent(app()).itemLocator(item.getLocator()).get());
        screen.minutesPicker.setValue(1);
        press(((ViewGroup) screen.remainingText.getParent()).getChildAt(2));
        waitFor("the countdown on the lamp", () -> lamp.getCountdown() != null);

        assertArrayEquals(new int[]{0, 1, 0}, lamp.getCountdown());
        assertTrue(item.isActiveCountdown());
        waitFor("the countdown on the server", () -> servers.api().location(EMAIL, servers.api().currentLocation(EMAIL))
                .getAsJsonObject("location").getAsJsonArray("countdowns").size() == 1);
        // The server's answer to the countdown (which starts it again in the app) is applied first.
        waitForTheBackgroundWork();

        // The minute runs out in the app, which switches the lamp off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor("the lamp off", () -> !lamp.isOn());
        // Read again: a sync meanwhile may have put a new copy of the item in the model.
        item = (OperableItem) item(7);
        assertFalse(item.isActiveCountdown());
        assertTrue(item.isOff());
        // Back on the dashboard, its row is drawn again: unlit, without the countdown icon.
        screen.onBackPressed();
        waitFor("the dashboard back", () -> resumed(dashboard));
        assertFalse(dashboard.findViewById(R.id.item_device_label).isSelected());
        assertEquals(View.GONE, dashboard.findViewById(R.id.countdown_on_off_image).getVisibility());
    }
}
