/*
 * Tests the dashboard's no-connection dialog. While the account's only device is out of range, the
 * dialog shows the no-connection title and the mesh stays inactive. Once the device is in range
 * and heard, the dialog is removed, and the running mesh service's bridge is that very device.
 */
package com.alvafen.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.fragment.app.DialogFragment;

import com.alvafen.R;
import com.alvafen.app.device.DashboardActivity;
import com.calterex.csrmesh2.MeshService;

import org.junit.Test;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** The no-connection overlay of the signed-in screens. */
public class ConnectionOverlayTest extends AccountTestBase {

    @Test
    public void overlayShowsWhileNoDeviceIsInReachAndGoesWhenTheAppConnects() {
        accountOnOtherPhone("rita@example.com").create("device", OtherPhone.hardware(101, "Hall lamp", 1));
        // Id 101, vendor 30 and MAC 00:11:22:33:00:65 match what OtherPhone.hardware(101, ..., 1)
        // put on the server (101 is 0x65), so this is the account's lamp; it starts out of range.
        SimulatedDevice lamp = MeshNetwork.get().addClaimedDevice(101, 30, 1, "00:11:22:33:00:65");
        lamp.setInRange(false);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        DashboardActivity dashboard = logIn("rita@example.com");
        // The overlay asks Play services (absent here) for the location settings; their "on"
        // answer makes the app resume its mesh scan.
        app().getBLEService().resume();
        // Devices are heard only once the app's scan has started; hearing the lamp now, while it
        // is out of range, is what leaves the app without a connection.
        waitFor("the app's scan", this::scanning);
        hearDevicesInRange();
        settle();
        DialogFragment overlay = (DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("NO_CONNECTION_DIALOG_FRAGMENT");
        assertNotNull(overlay);
        assertTrue(overlay.getDialog().isShowing());
        assertTrue(textsIn(overlay.getDialog().getWindow().getDecorView()).contains(dashboard.getString(R.string.no_connection_title)));
        assertFalse(app().getBLEService().isMeshActive());

        lamp.setInRange(true);
        // The lamp is heard again on each poll, because the in-range change only counts once a
        // running scan hears it.
        waitFor("the overlay to go", () -> {
            hearDevicesInRange();
            return !overlay.isAdded();
        });
        assertTrue(app().getBLEService().isMeshActive());
        // assertSame checks that the bridge is the simulated lamp object itself, not merely an
        // equal one.
        assertSame(lamp, MeshService.getRunningService().getBridge());
    }
}
