package com.alvafen.app.ble;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvafen.AppTestBase;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.app.device.details.Account;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** Test helper: a signed-up user whose phone is connected to the mesh through a bridge device. */
public abstract class MeshTestBase extends AppTestBase {
    protected DashboardActivity dashboard;

    /** Signs up and lets the app's scan find the bridge device; returns the app's BluetoothLeService. */
    protected BluetoothLeService signUpAndConnect(String email, SimulatedDevice bridge) {
        MeshConnection.allowScanning(app());
        dashboard = signUp(email);
        waitFor("BLE service", () -> app().getBLEService() != null);
        BluetoothLeService ble = app().getBLEService();
        // What the app does when Play services report the location settings on (they do not run here).
        ble.resume();
        waitFor("mesh connection", () -> {
            MeshConnection.advertise(bridge);
            return ble.isMeshActive();
        });
        return ble;
    }

    /** Like waitFor, but the main looper's clock moves on too (throttled commands wait on it). */
    protected void waitWithClock(String what, Callable<Boolean> condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.call();
        });
    }

    protected Location location() {
        return AviOnSession_.getInstance_(app()).getCurrentLocation();
    }

    /** The controller with this avid in the current location, or null. */
    protected Controller controller(long avid) {
        return (Controller) location().getItem(Item.Tag.CONTROLLER, avid);
    }

    /** The controller with this avid in the user's current location on the server, or null. */
    protected JsonObject serverController(String email, long avid) {
        return servers.api().object(email, servers.api().currentLocation(email), "controllers", avid);
    }

    /** Lets the app's sync bring in what changed on the server, until the condition holds. */
    protected void syncUntil(String what, Callable<Boolean> condition) {
        app().getChangesService().startSync();
        waitWithClock(what, () -> location() != null && condition.call());
    }

    /**
     * An occupancy sensor with behaviours (avid 8) on the mesh, and a new user signed up with this
     * e-mail, connected through it, who has it in the account once the sync brings it.
     */
    protected SimulatedDevice occupancySensorInTheAccount(String email, int vendor) {
        servers.api().addProduct(Account.product(vendor, 4, "Occupancy sensor", "CONTROLLER", "MOTION_SENSOR", "BEHAVIORS"));
        SimulatedDevice device = MeshNetwork.get().addClaimedDevice(8, vendor, 4, "00:11:22:33:44:66");
        signUpAndConnect(email, device);
        Account.create(servers.api(), "controller", Account.hardware(8, "Sensor", vendor, 4, "00:11:22:33:44:66"));
        syncUntil("sensor in the account", () -> controller(8) != null);
        return device;
    }
}
