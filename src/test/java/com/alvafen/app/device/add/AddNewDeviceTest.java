package com.alvafen.app.device.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alvafen.app.device.DashboardActivity;
import com.alvafen.domain.Device;

import org.junit.Test;

import java.util.List;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

public class AddNewDeviceTest extends ClaimSupport {

    @Test
    public void twoDevicesAreClaimedIntoTheLocationAndOnTheServer() {
        SimulatedDevice first = MeshNetwork.get().addUnclaimedDevice(VENDOR, BULB, "A0:00:00:00:00:01");
        SimulatedDevice second = MeshNetwork.get().addUnclaimedDevice(VENDOR, BULB, "A0:00:00:00:00:02");
        DashboardActivity dashboard = signUp("claim@example.com");

        List<Device> claimed = claim(dashboard, first, second);

        long location = servers.api().currentLocation("claim@example.com");
        waitFor("both on the server", () -> servers.api().object("claim@example.com", location, "devices", claimed.get(0).getAviId()) != null
                && servers.api().object("claim@example.com", location, "devices", claimed.get(1).getAviId()) != null);
        assertEquals(claimed.get(0).getAviId(), first.getDeviceId());
        assertEquals(claimed.get(1).getAviId(), second.getDeviceId());
    }
}
