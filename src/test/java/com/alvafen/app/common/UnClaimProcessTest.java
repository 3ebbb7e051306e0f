/*
 * Claims a bulb, connects through it, opens its settings screen and confirms removal in the
 * unclaim overlay. The device must then be gone from both the location and the server, and the
 * simulated bulb must no longer be claimed.
 */
package com.alvafen.app.common;

import static org.junit.Assert.assertFalse;

import androidx.fragment.app.DialogFragment;

import com.alvafen.R;
import com.alvafen.app.device.add.ClaimSupport;
import com.alvafen.app.settings.activity.OperableItemSettingsActivity;
import com.alvafen.app.settings.activity.OperableItemSettingsActivity_;

import org.junit.Test;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** Removing (unclaiming) a device from its settings screen. */
public class UnClaimProcessTest extends ClaimSupport {

    @Test
    public void aRemovedDeviceIsResetAndLeavesTheLocationAndTheServer() {
        SimulatedDevice bulb = MeshNetwork.get().addUnclaimedDevice(VENDOR, BULB, "B0:00:00:00:00:01");
        signUpAndClaim("remove@example.com", bulb);
        // The avid is read before removal, while the device is still in the model.
        long aviId = deviceWithMac(bulb).getAviId();
        connectMeshThrough(bulb);

        OperableItemSettingsActivity settings = launch(OperableItemSettingsActivity_.class, lastItemScreen);
        pressMenu(settings, R.id.menu_remove);
        settle();
        // The overlay is found by its tag, the name of the UNCLAIM overlay type, only after
        // settling lets the menu action add it.
        DialogFragment overlay = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(OverlayDialog.OverlayType.UNCLAIM.toString());
        press(overlay.getDialog().findViewById(R.id.unclaim));

        long location = servers.api().currentLocation("remove@example.com");
        // Both conditions sit in one wait, since the local model and the server may drop the
        // device at different times.
        waitInTime("the device gone from the location and the server", () -> !location().findItem(aviId).isPresent()
                && servers.api().object("remove@example.com", location, "devices", aviId) == null);
        // The reset must reach the simulated device itself, not only the app and the server.
        assertFalse(bulb.isClaimed());
    }
}
