/*
 * Checks that, with the phone signed in but never connected to the mesh, pressing configure on the
 * bridge's settings screen refuses to scan. The screen must show the out-of-range toast and open
 * no dialog, and the simulated bridge must receive nothing. The bridge is still claimed, given a
 * Wi-Fi network and synced into the account, so only the missing mesh connection differs from the
 * working case.
 */
package com.alvafen.app.device.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alvafen.R;
import com.alvafen.app.ble.MeshTestBase;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** The bridge's Wi-Fi cannot be set while the phone is not on the mesh. */
public class RabSettingsActivityOutOfReachTest extends MeshTestBase {
    private static final String EMAIL = "far@example.com";

    @Test
    public void withoutTheMeshNoScanIsSentAndTheUserIsToldTheBridgeIsOutOfRange() {
        servers.api().addProduct(Account.product(0x10, 5, "Bridge", "GATEWAY"));
        SimulatedDevice bridge = MeshNetwork.get().addClaimedDevice(9, 0x10, 5, "00:11:22:33:44:99");
        // The bridge has a network to offer, so an empty scan cannot be why no dialog appears.
        bridge.addWifiNetwork("Home", 6, 60, 2);
        // signUp, unlike signUpAndConnect in the other tests, leaves the phone off the mesh.
        signUp(EMAIL);
        Account.create(servers.api(), "rab", Account.hardware(9, "Bridge", 0x10, 5, "00:11:22:33:44:99"));
        syncUntil("bridge in the account", () -> location().getRabs().size() == 1);

        Intent intent = RabSettingsActivity_.intent(app()).locator(new ItemLocator(Item.Tag.RAB, 9)).get();
        RabSettingsActivity screen = launch(RabSettingsActivity_.class, intent);
        press(screen.findViewById(R.id.configure_button));
        settle();

        assertEquals(screen.getString(R.string.device_not_in_range), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // An empty received list shows that the scan was never sent, not only that its answer went
        // unshown.
        assertTrue(bridge.getReceivedMessages().isEmpty());
    }
}
