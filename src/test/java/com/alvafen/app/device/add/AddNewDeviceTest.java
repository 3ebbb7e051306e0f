/*
 * The tests drive claiming through the `ClaimSupport` helpers. Two bulbs claimed one after the
 * other get distinct ids equal to the ids the devices now hold, and both reach the server. A bulb
 * that leaves range between the pick and the add ends in the claim-fail title, with no local or
 * server record. When another device on the mesh already answers to the next id, the claim takes
 * that id plus one.
 */
package com.alvafen.app.device.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alvafen.R;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.domain.Device;

import org.junit.Test;

import java.util.List;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** Claiming devices on the claim screen (scan, pick, add). */
public class AddNewDeviceTest extends ClaimSupport {

    @Test
    public void twoDevicesAreClaimedIntoTheLocationAndOnTheServer() {
        // Two unclaimed bulbs of the same product that differ only in their MAC addresses.
        SimulatedDevice first = MeshNetwork.get().addUnclaimedDevice(VENDOR, BULB, "A0:00:00:00:00:01");
        SimulatedDevice second = MeshNetwork.get().addUnclaimedDevice(VENDOR, BULB, "A0:00:00:00:00:02");
        DashboardActivity dashboard = signUp("claim@example.com");

        List<Device> claimed = claim(dashboard, first, second);

        long location = servers.api().currentLocation("claim@example.com");
        // The server may lag behind the app, so both device objects are polled for under the
        // current location.
        waitFor("both on the server", () -> servers.api().object("claim@example.com", location, "devices", claimed.get(0).getAviId()) != null
                && servers.api().object("claim@example.com", location, "devices", claimed.get(1).getAviId()) != null);
        // The id the app assigned to each claim must be the id the simulated device now holds.
        assertEquals(claimed.get(0).getAviId(), first.getDeviceId());
        assertEquals(claimed.get(1).getAviId(), second.getDeviceId());
        // Ids are compared as longs here, so this checks that the two values differ.
        assertTrue(claimed.get(0).getAviId() != claimed.get(1).getAviId());
    }

    @Test
    public void aDeviceThatDoesNotAnswerTheClaimEndsInTheClaimErrorAndIsNotKept() {
        SimulatedDevice bulb = MeshNetwork.get().addUnclaimedDevice(VENDOR, BULB, "A0:00:00:00:00:03");
        DashboardActivity dashboard = signUp("lost@example.com");
        AddNewDeviceActivity screen = openClaimScreen(dashboard);
        // The id the location would hand out next is read before the claim, so it can be checked
        // absent from the server afterward.
        long candidate = location().getNextDeviceId();

        // Listed, then gone before the claim reaches it.
        pickAndAddAfter(screen, () -> bulb.setInRange(false), bulb);

        waitInTime("the claim error", () -> {
            // The claim overlay is looked up by its fragment tag; its title must read the
            // claim-fail text.
            DialogFragment overlay = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("OVERLAY_DIALOG_FRAGMENT_ID");
            TextView title = overlay != null && overlay.getDialog() != null ? overlay.getDialog().findViewById(R.id.title_claim_progress) : null;
            return title != null && screen.getString(R.string.claim_fail_title).contentEquals(title.getText());
        });
        assertFalse(bulb.isClaimed());
        assertNull(deviceWithMac(bulb));
        long location = servers.api().currentLocation("lost@example.com");
        // Pending work is let run before the server is checked, so an absent record is not a
        // matter of timing.
        settle();
        assertNull(servers.api().object("lost@example.com", location, "devices", candidate));
    }

    @Test
    public void anIdAlreadyAnsweringOnTheMeshIsSkipped() {
        // Location is granted before sign-up, since the mesh has to be connected below through the
        // other device.
        grantLocation();
        SimulatedDevice bulb = MeshNetwork.get().addUnclaimedDevice(VENDOR, BULB, "A0:00:00:00:00:04");
        DashboardActivity dashboard = signUp("taken@example.com");
        // For example, if the location would give id 5, the other device takes 5 and the bulb must
        // end with 6.
        long next = location().getNextDeviceId();
        // A device of another account on this mesh already holds the id the location would give.
        SimulatedDevice other = MeshNetwork.get().addClaimedDevice((int) next, VENDOR, BULB, "A0:00:00:00:00:05");
        AddNewDeviceActivity screen = openClaimScreen(dashboard);
        // The mesh connects through the other device, so the app can hear that the id is already
        // in use.
        connectMeshThrough(other);

        pickAndAdd(screen, bulb);

        waitInTime("the device claimed", () -> bulb.isClaimed() && deviceWithMac(bulb) != null);
        assertEquals(next + 1, bulb.getDeviceId());
        assertEquals(next + 1, deviceWithMac(bulb).getAviId());
        assertEquals(next, other.getDeviceId());
        // The skipped id stays out of the location, and the other device keeps it.
        assertFalse(location().findItem(next).isPresent());
    }
}
