/*
 * Claims one bulb through the app, then puts a second device on the mesh that is already claimed
 * but that the account lacks, and runs the settings' scan location. The orphan must be added to
 * the local location with its MAC, created on the server, left claimed, and sent a truncate of its
 * scenes. The account's own bulb must not be added a second time.
 */
package com.alvafen.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvafen.R;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.app.device.add.ClaimSupport;
import com.alvafen.domain.Device;

import org.junit.Test;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** Restoring an orphan (a device of the mesh that the account lacks) from the settings' scan location. */
public class ReclaimHelperTest extends ClaimSupport {

    @Test
    public void anOrphanFoundByScanLocationIsRestoredIntoTheLocationAndOnTheServer() {
        SimulatedDevice bulb = MeshNetwork.get().addUnclaimedDevice(VENDOR, BULB, "C0:00:00:00:00:02");
        DashboardActivity dashboard = signUpAndClaim("orphan@example.com", bulb);
        // A device of the mesh the account does not hold (say, claimed from another phone).
        SimulatedDevice orphan = MeshNetwork.get().addClaimedDevice(33000, VENDOR, BULB, "C0:00:00:00:00:01");
        // The phone reaches the orphan through the connection to the claimed bulb.
        connectMeshThrough(bulb);

        openDrawerItem(dashboard, R.drawable.icon_settings);
        press(dashboard.findViewById(R.id.scan_location));

        // The model's MAC has its colons removed and is compared, ignoring case, with the one the
        // simulated device reports.
        waitInTime("the orphan restored with its MAC address", () -> location().findItem(33000).isPresent()
                && orphan.getMacAddress().equalsIgnoreCase(((Device) location().findItem(33000).get()).getHardwareDescriptor().getMacAddress().replace(":", "")));
        long location = servers.api().currentLocation("orphan@example.com");
        waitInTime("the orphan on the server", () -> servers.api().object("orphan@example.com", location, "devices", 33000) != null);
        assertTrue(orphan.isClaimed());
        // Each received message is an array whose first byte is the command and whose second byte,
        // masked with 0xFF to read it unsigned, names the table.
        waitInTime("the orphan's old scenes cleared", () -> orphan.getReceivedMessages().stream()
                .anyMatch(m -> m[0] == SimulatedDevice.TRUNCATE && (m[1] & 0xFF) == SimulatedDevice.SCENES));
        // The two devices are the claimed bulb and the restored orphan.
        assertEquals("the account's own device is not restored again", 2, location().getDevices().size());
    }
}
