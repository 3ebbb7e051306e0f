package com.alvafen.app.device.add;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.view.View;
import android.widget.ListView;

import com.alvafen.AppTestBase;
import com.alvafen.R;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.app.settings.activity.OperableItemSettingsActivity_;
import com.alvafen.domain.Device;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Location;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.List;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/**
 * Test base for jobs that need devices in the account: claims devices of the mesh stand-in the way
 * a user does, through the dashboard's add button and the claim screen (scan, pick, add).
 */
public abstract class ClaimSupport extends AppTestBase {
    /** A product of the server replacement's catalogue: vendor 30, "Dimmable bulb". */
    protected static final int VENDOR = 30;
    protected static final int BULB = 1;

    /**
     * Like waitFor, but the main looper's clock moves on with real time, as on a phone: the app's
     * delayed main-thread work (overlay dialogs, scan timers) runs when it is due.
     */
    protected void waitInTime(String what, Callable<Boolean> condition) {
        long start = System.currentTimeMillis();
        long last = start;
        try {
            while (System.currentTimeMillis() - start < 30000) {
                long now = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
                last = now;
                runStartedServices();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError("while waiting for " + what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits (in time) until the app starts an activity of this class and returns its intent. */
    protected Intent waitForStartInTime(Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        waitInTime("start of " + type.getSimpleName(), () -> {
            Intent next;
            while ((next = nextStartedActivity()) != null) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The location permission the app's bridge scan asks for, as a user grants it. */
    protected void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Opens the claim screen with the dashboard's add button (devices list). */
    protected AddNewDeviceActivity openClaimScreen(DashboardActivity dashboard) {
        shadowOf(dashboard).clickMenuItem(R.id.menu_add);
        return launch(AddNewDeviceActivity_.class, waitForStart(AddNewDeviceActivity_.class));
    }

    /** Waits until the screen lists these devices, taps their rows and presses add. */
    protected void pickAndAdd(AddNewDeviceActivity screen, SimulatedDevice... devices) {
        ListView list = screen.findViewById(android.R.id.list);
        waitInTime("the devices in the scan list", () -> rowsFor(list, devices).size() == devices.length);
        for (View row : rowsFor(list, devices)) {
            row.performClick();
            settle();
        }
        screen.findViewById(R.id.addButton).performClick();
    }

    private static List<View> rowsFor(ListView list, SimulatedDevice... devices) {
        List<View> rows = new ArrayList<>();
        AddNewDeviceAdapter adapter = (AddNewDeviceAdapter) list.getAdapter();
        for (SimulatedDevice device : devices) {
            for (int i = 0; i < adapter.getCount(); i++) {
                HardwareDescriptorable found = adapter.getItem(i);
                if (device.getUuid().equals(found.getUuid())) {
                    rows.add(adapter.getView(i, null, list));
                }
            }
        }
        return rows;
    }

    /**
     * Claims the devices one by one on the claim screen opened from the dashboard (an ordinary
     * user picks one device per claim); each claim ends on the new device's settings screen.
     * Returns the devices as the location now holds them.
     */
    protected List<Device> claim(DashboardActivity dashboard, SimulatedDevice... devices) {
        AddNewDeviceActivity screen = openClaimScreen(dashboard);
        List<Device> claimed = new ArrayList<>();
        for (SimulatedDevice device : devices) {
            pickAndAdd(screen, device);
            waitForStartInTime(OperableItemSettingsActivity_.class);
            waitInTime("the claimed device in the location", () -> device.isClaimed() && deviceWithMac(device) != null);
            claimed.add(deviceWithMac(device));
        }
        return claimed;
    }

    /** The device of the current location with this MAC address, or null. */
    protected static Device deviceWithMac(SimulatedDevice device) {
        for (Device item : location().getDevices()) {
            if (item.getHardwareDescriptor().getMacAddress().replace(":", "").equalsIgnoreCase(device.getMacAddress())) {
                return item;
            }
        }
        return null;
    }

    /** The signed-in user's current location, as the app keeps it. */
    protected static Location location() {
        return AviOnSession_.getInstance_(AviOnApplication_.getInstance()).getCurrentLocation();
    }

    /** Feeds the bridge device's advertisement to the app's scan until the mesh is connected. */
    protected void connectMeshThrough(SimulatedDevice bridge) {
        waitInTime("a mesh connection", () -> {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, MeshNetwork.scanResultFor(bridge, -50));
            }
            return app().getBLEService().isMeshActive();
        });
    }
}
