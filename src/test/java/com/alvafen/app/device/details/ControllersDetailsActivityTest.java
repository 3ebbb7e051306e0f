package com.alvafen.app.device.details;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.alvafen.AppTestBase;
import com.alvafen.R;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.MeshConnection;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** Controller screens opened from the controllers list, for controllers of the account. */
public class ControllersDetailsActivityTest extends AppTestBase {
    private static final String EMAIL = "ctrl@example.com";
    private static final int VENDOR = 0x10;

    private DashboardActivity dashboard;
    private BluetoothLeService ble;

    /** Signs up with a lamp (7) and a controller (8) in the account and on the mesh, connected. */
    private SimulatedDevice accountWithLampAndController(String... controllerFeatures) {
        servers.api().addProduct(Account.product(VENDOR, 1, "Lamp", "ON_OFF", "DIM"));
        servers.api().addProduct(Account.product(VENDOR, 9, "Switch", controllerFeatures));
        SimulatedDevice lamp = MeshNetwork.get().addClaimedDevice(7, VENDOR, 1, "00:11:22:33:44:55");
        SimulatedDevice controller = MeshNetwork.get().addClaimedDevice(8, VENDOR, 9, "00:11:22:33:44:66");
        MeshConnection.allowScanning(app());
        dashboard = signUp(EMAIL);
        waitFor("BLE service", () -> app().getBLEService() != null);
        ble = app().getBLEService();
        // What the app does when Play services report location settings on (they do not run here).
        ble.resume();
        waitFor("mesh connection", () -> {
            MeshConnection.advertise(lamp);
            return ble.isMeshActive();
        });
        Account.create(servers.api(), "device", Account.hardware(7, "Lamp", VENDOR, 1, "00:11:22:33:44:55"));
        Account.create(servers.api(), "controller", Account.hardware(8, "Switch", VENDOR, 9, "00:11:22:33:44:66"));
        app().getChangesService().startSync();
        waitWithClock("sync", () -> controller() != null && location().getDevices().size() == 1);
        return controller;
    }

    private Location location() {
        return AviOnSession_.getInstance_(app()).getCurrentLocation();
    }

    private Controller controller() {
        Location location = location();
        return location != null ? (Controller) location.getItem(Item.Tag.CONTROLLER, 8) : null;
    }

    private void waitWithClock(String what, Callable<Boolean> condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.call();
        });
    }

    private JsonObject serverController() {
        return servers.api().object(EMAIL, servers.api().currentLocation(EMAIL), "controllers", 8);
    }

    @Test
    public void associationPickedForAControllerReachesTheControllerAndTheServer() {
        SimulatedDevice controller = accountWithLampAndController("CONTROLLER");

        BaseControllersDetailsActivity.Companion.startControllersDetails(dashboard, controller());
        ControllersDetailsActivity details = launch(ControllersDetailsActivity_.class, waitForStart(ControllersDetailsActivity_.class));
        details.onClickAssociatedDeviceCell(null);
        Intent pickerIntent = waitForStart(SensorAssociationActivity_.class);
        SensorAssociationActivity picker = launch(SensorAssociationActivity_.class, pickerIntent);
        ListView list = picker.findViewById(R.id.association_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(details).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(details).clickMenuItem(R.id.menu_save);

        waitWithClock("association on the controller", () -> controller.getLegacyAssociations().containsKey(0));
        assertArrayEquals(new int[]{7, 0}, controller.getLegacyAssociations().get(0));
        waitWithClock("association on the server", () -> serverController().has("target_avid"));
        assertEquals(7, serverController().get("target_avid").getAsLong());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }
}
