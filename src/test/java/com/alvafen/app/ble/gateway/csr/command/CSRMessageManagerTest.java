/*
 * Checks CSRMessageManager against a simulated mesh. A ping to a device that answers comes back
 * through its verb's parser to the caller's callback, and it is also posted on the event bus as an
 * AviOnBleDataEvent. A ping to an avid nobody answers ends with FAIL and a null response once the
 * response timeout passes. The timeout is lowered for the test and restored afterwards, and the
 * recorder joins the bus only after connecting, so it records from the pings onward.
 */
package com.alvafen.app.ble.gateway.csr.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.MeshTestBase;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.PingMessageResponse;
import com.alvafen.bus.AviOnBleDataEvent;
import com.alvafen.event.EventManager;

import org.junit.After;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** How answers from the mesh are matched to the app's requests. */
public class CSRMessageManagerTest extends MeshTestBase {

    /** Collects what CSRMessageManager posts for what it receives. */
    public static class BleDataRecorder {
        /**
         * A copy-on-write list lets the test iterate the events while posting may still add to it.
         */
        final List<AviOnBleDataEvent> events = new CopyOnWriteArrayList<>();

        public void onEvent(AviOnBleDataEvent event) {
            events.add(event);
        }
    }

    private final EventManager bus = new EventManager();
    private final BleDataRecorder recorder = new BleDataRecorder();

    @After
    public void restore() {
        // The timeout is a static setting, so it is put back after each test; otherwise the 300 ms
        // would carry into later tests in the same process.
        CSRMessageManager.setResponseTimeoutMillis(CSRMessageManager.DEFAULT_RESPONSE_TIMEOUT_MILLIS);
        bus.unregister(recorder);
    }

    @Test
    public void answerReachesItsCallbackThroughTheParserOfItsVerbIsPostedAndSilenceEndsInFail() {
        SimulatedDevice lamp = MeshNetwork.get().addClaimedDevice(7, 0x1234, 200, "00:11:22:33:44:55");
        // The pong assertions below expect exactly this firmware version and the vendor given
        // above.
        lamp.setFirmwareVersion(0, 2, 5, 17);
        BluetoothLeService ble = signUpAndConnect("ping@example.com", lamp);
        bus.register(recorder);
        // This is short enough that the unanswered ping below fails within the wait.
        CSRMessageManager.setResponseTimeoutMillis(300);

        AtomicReference<Object[]> ping = new AtomicReference<>();
        AtomicReference<Object[]> absent = new AtomicReference<>();
        ble.ping(7, (response, code) -> ping.set(new Object[]{response, code}));
        // No device on the mesh has avid 99, so only the response timeout can end this request.
        ble.ping(99, (response, code) -> absent.set(new Object[]{response, code}));
        waitWithClock("both ends", () -> ping.get() != null && absent.get() != null);

        assertEquals(MessageResponseCode.SUCCESS, ping.get()[1]);
        PingMessageResponse pong = (PingMessageResponse) ping.get()[0];
        assertEquals("2.5.17", pong.getVersion());
        assertEquals(0x1234, pong.getVendorId());
        assertNull(absent.get()[0]);
        assertEquals(MessageResponseCode.FAIL, absent.get()[1]);
        boolean pingPosted = false;
        // Posts for any target and verb may be recorded. Only one with target 7 whose first data
        // byte is the PING verb's code counts.
        for (AviOnBleDataEvent event : recorder.events) {
            pingPosted |= event.getBleTarget() == 7 && event.getBleData()[0] == Verb.PING.getCode();
        }
        assertTrue(pingPosted);
    }
}
