package com.alvafen.app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvafen.AppTestBase;
import com.alvafen.app.ble.Bridge.BLEBridge;
import com.alvafen.app.ble.gateway.csr.command.CSRMessageManager;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.PingMessageResponse;
import com.alvafen.app.ble.response.dimming.ReadDimMessageResponse;
import com.alvafen.bus.AviOnBleDataEvent;
import com.alvafen.event.EventManager;

import org.junit.After;
import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** Commands from the app to its devices through BluetoothLeService, the mesh gateway and CSRMessageManager. */
public class BluetoothLeServiceTest extends AppTestBase {

    /** Collects what CSRMessageManager posts for what it receives. */
    public static class BleDataRecorder {
        final List<AviOnBleDataEvent> events = new CopyOnWriteArrayList<>();

        public void onEvent(AviOnBleDataEvent event) {
            events.add(event);
        }
    }

    private final EventManager bus = new EventManager();
    private final BleDataRecorder recorder = new BleDataRecorder();

    @After
    public void restoreTimeout() {
        CSRMessageManager.setResponseTimeoutMillis(CSRMessageManager.DEFAULT_RESPONSE_TIMEOUT_MILLIS);
        bus.unregister(recorder);
    }

    /** Signs up and lets the app's scan find the bridge device, as after the location check passes. */
    private BluetoothLeService connect(String email, SimulatedDevice bridge) {
        MeshConnection.allowScanning(app());
        signUp(email);
        waitFor("BLE service", () -> app().getBLEService() != null);
        BluetoothLeService ble = app().getBLEService();
        // What the app does when Play services report location settings on (they do not run here).
        ble.resume();
        waitFor("mesh connection", () -> {
            MeshConnection.advertise(bridge);
            return ble.isMeshActive();
        });
        return ble;
    }

    /** Like waitFor, but the main looper's clock moves on too (throttled commands wait on it). */
    private void waitWithClock(String what, java.util.concurrent.Callable<Boolean> condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.call();
        });
    }

    @Test
    public void connectsToTheMeshThenDimsSwitchesAndReadsADeviceBack() {
        SimulatedDevice lamp = MeshNetwork.get().addClaimedDevice(7, 0x10, 1, "00:11:22:33:44:55");
        BluetoothLeService ble = connect("dim@example.com", lamp);
        assertEquals(BLEBridge.ConnectionState.CONNECTED, ble.getConnectionState());

        ble.dim(7, 128);
        waitWithClock("dim", () -> lamp.getDimLevel() == 128);
        ble.power(7, false);
        waitWithClock("off", () -> !lamp.isOn());
        lamp.setDimLevel(90);
        AtomicReference<MessageResponse> read = new AtomicReference<>();
        ble.readDim(7, (response, code) -> read.set(code == MessageResponseCode.SUCCESS ? response : null));
        waitWithClock("read back", () -> read.get() != null);

        assertEquals(90, ((ReadDimMessageResponse) read.get()).getDimming());
    }

    @Test
    public void answersReachTheirCallbackByVerbAndNounAreAllPostedAndSilenceEndsInFail() {
        SimulatedDevice lamp = MeshNetwork.get().addClaimedDevice(7, 0x1234, 200, "00:11:22:33:44:55");
        lamp.setFirmwareVersion(0, 2, 5, 17);
        BluetoothLeService ble = connect("ping@example.com", lamp);
        bus.register(recorder);
        CSRMessageManager.setResponseTimeoutMillis(300);

        AtomicReference<Object[]> ping = new AtomicReference<>();
        AtomicReference<Object[]> absent = new AtomicReference<>();
        ble.ping(7, (response, code) -> ping.set(new Object[]{response, code}));
        ble.ping(99, (response, code) -> absent.set(new Object[]{response, code}));
        waitWithClock("both ends", () -> ping.get() != null && absent.get() != null);

        PingMessageResponse pong = (PingMessageResponse) ping.get()[0];
        assertEquals(MessageResponseCode.SUCCESS, ping.get()[1]);
        assertEquals("2.5.17", pong.getVersion());
        assertEquals(0x1234, pong.getVendorId());
        assertNull(absent.get()[0]);
        assertEquals(MessageResponseCode.FAIL, absent.get()[1]);
        boolean pingPosted = false;
        for (AviOnBleDataEvent event : recorder.events) {
            pingPosted |= event.getBleTarget() == 7 && event.getBleData()[0] == 6;
            assertEquals(7, event.getBleTarget());
        }
        assertEquals(true, pingPosted);
    }
}
