/*
 * Sets up an account that has a lamp and an online remote-access bridge on the server but no
 * simulated mesh device. With no mesh, BluetoothLeService has to route commands through the
 * server. The dim is checked by reading the lamp's state on the server. The candlelight command is
 * checked only by its callback being called with some code.
 */
package com.alvafen.app.ble.gateway.rab;

import static org.junit.Assert.assertFalse;

import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.MeshTestBase;
import com.alvafen.app.device.details.Account;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

/** Commands through the server when the mesh is out of reach but a remote-access bridge is online. */
public class RabGatewayTest extends MeshTestBase {
    private static final String EMAIL = "rab@example.com";

    @Test
    public void withoutTheMeshADimGoesThroughTheOnlineBridgeToTheServer() {
        servers.api().addProduct(Account.product(0x10, 1, "Lamp", "ON_OFF", "DIM"));
        servers.api().addProduct(Account.product(0x10, 5, "Bridge", "GATEWAY"));
        // This is signUp, not signUpAndConnect: no device is added to the mesh, so the phone never
        // connects.
        signUp(EMAIL);
        Account.create(servers.api(), "device", Account.hardware(7, "Lamp", 0x10, 1, "00:11:22:33:44:55"));
        JsonObject rab = Account.hardware(9, "Bridge", 0x10, 5, "00:11:22:33:44:99");
        // This marks the bridge online on the server, and the sync wait below checks it through
        // hasRabOnline.
        rab.addProperty("remote_status", "online");
        Account.create(servers.api(), "rab", rab);
        // The lamp must be in the model too; the bridge is created as a "rab", so the single
        // device counted is the lamp.
        syncUntil("bridge online", () -> location().hasRabOnline() && location().getDevices().size() == 1);
        BluetoothLeService ble = app().getBLEService();

        assertFalse(ble.isMeshActive());
        ble.dim(7, 40);
        waitWithClock("state on the server", () -> {
            // String.valueOf turns the state element, or null before it exists, into text. The
            // check is therefore a substring match on the dim key and the [40] value, not a JSON
            // parse.
            String state = String.valueOf(servers.api().object(EMAIL, servers.api().currentLocation(EMAIL), "devices", 7).get("state"));
            return state.contains("\"dim\"") && state.contains("[40]");
        });

        // A command that the server carries ends as one on the mesh does: its callback is called.
        AtomicReference<MessageResponseCode> candlelight = new AtomicReference<>();
        // Only that some code arrives is checked, not which one.
        ble.enableCandlelight(7, true, (response, code) -> candlelight.set(code));
        waitWithClock("the candlelight's end", () -> candlelight.get() != null);
    }
}
