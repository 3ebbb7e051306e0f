/*
 * Drives a simulated lamp, which is also the device the phone connects through, by way of
 * BluetoothLeService: after sign-up and connection it dims the lamp and switches it off, then
 * changes the lamp's level on the device side and reads it back with readDim.
 */
package com.alvafen.app.ble;

import static org.junit.Assert.assertEquals;

import com.alvafen.app.ble.Bridge.BLEBridge;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.dimming.ReadDimMessageResponse;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** Commands from the app to its devices through BluetoothLeService and the mesh gateway. */
public class BluetoothLeServiceTest extends MeshTestBase {

    @Test
    public void connectsToTheMeshThenDimsSwitchesAndReadsADeviceBack() {
        SimulatedDevice lamp = MeshNetwork.get().addClaimedDevice(7, 0x10, 1, "00:11:22:33:44:55");
        BluetoothLeService ble = signUpAndConnect("dim@example.com", lamp);
        assertEquals(BLEBridge.ConnectionState.CONNECTED, ble.getConnectionState());

        ble.dim(7, 128);
        waitWithClock("dim", () -> lamp.getDimLevel() == 128);
        ble.power(7, false);
        waitWithClock("off", () -> !lamp.isOn());
        // The level is set on the device itself, not through the app, so the 90 read back can only
        // come from the device's answer and not from the 128 the app sent.
        lamp.setDimLevel(90);
        AtomicReference<MessageResponse> read = new AtomicReference<>();
        // Any code other than SUCCESS stores null, which leaves the wait below unsatisfied instead
        // of letting a failed read pass.
        ble.readDim(7, (response, code) -> read.set(code == MessageResponseCode.SUCCESS ? response : null));
        waitWithClock("read back", () -> read.get() != null);

        assertEquals(90, ((ReadDimMessageResponse) read.get()).getDimming());
    }
}
