package com.alvafen.app.device.add;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.AppTestBase;
import com.alvafen.app.FreshProcess;
import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.ble.MeshConnection;
import com.alvafen.app.ble.gateway.csr.command.CSRMessageManager;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.app.device.list.OperableItemListItemViewHolder;
import com.alvafen.app.settings.activity.OperableItemSettingsActivity;
import com.alvafen.app.settings.activity.OperableItemSettingsActivity_;
import com.alvafen.domain.Device;
import com.alvafen.domain.Location;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/**
 * Test base for jobs that need devices in the account: claims devices of the mesh stand-in the way
 * a user does, through the dashboard's add button and the claim screen (scan, pick, add).
 */
public abstract class ClaimSupport extends AppTestBase {

    /**
     * Each test class starts and ends as a process of its own would: what FreshProcess drops,
     * and the local broadcast receivers too.
     */
    @BeforeClass
    @AfterClass
    public static void newProcess() {
        FreshProcess.reset();
        try {
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the requests still out (each ends within the answer timeout) end before the process does. */
    @After
    public void endProcess() {
        long end = System.currentTimeMillis() + CSRMessageManager.getResponseTimeoutMillis() + 500;
        waitInTime("the end of the requests still out", () -> System.currentTimeMillis() > end);
        newProcess();
    }

    /** A product of the server replacement's catalogue: vendor 30, "Dimmable bulb". */
    protected static final int VENDOR = 30;
    protected static final int BULB = 1;

    /**
     * Like waitFor, but the main looper's clock moves on with real time, as on a phone: the app's
     * delayed main-thread work (overlay dialogs, scan timers) runs when it is due.
     */
    protected void waitInTime(String what, Callable<Boolean> condition) {
        long[] last = {System.currentTimeMillis()};
        waitFor(what, 30000, () -> {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last[0]));
            last[0] = now;
            runStartedServices();
            destroyFinished();
        }, condition);
    }

    /** Waits (in time) until the app starts an activity of this class and returns its intent. */
    protected Intent waitForStartInTime(Class<? extends Activity> type) {
        return waitForStart(type, this::waitInTime);
    }

    /** The location permission the app's bridge scan asks for, as a user grants it. */
    protected void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Opens the claim screen with the dashboard's add button (devices list), which shows once the
     * phone hears a device nearby: the user grants the location permission the app asks for, and
     * the scan resumes as on the location settings' answer (which Play services, absent here,
     * would give).
     */
    protected AddNewDeviceActivity openClaimScreen(DashboardActivity dashboard) {
        grantLocation();
        app().getBLEService().resume();
        waitInTime("the add button", () -> {
            for (SimulatedDevice device : MeshNetwork.get().getDevices()) {
                if (device.isInRange()) {
                    MeshConnection.advertise(device);
                }
            }
            return shadowOf(dashboard).getOptionsMenu().findItem(R.id.menu_add).isVisible();
        });
        pressMenu(dashboard, R.id.menu_add);
        return launch(AddNewDeviceActivity_.class, waitForStart(AddNewDeviceActivity_.class));
    }

    /** Waits until the screen lists these devices, taps their rows and presses add. */
    protected void pickAndAdd(AddNewDeviceActivity screen, SimulatedDevice... devices) {
        pickAndAddAfter(screen, () -> { }, devices);
    }

    /**
     * As pickAndAdd; what happens (to the devices) between the pick and the add comes between.
     * A row is tapped again when the list was refilled (a new scan) before the tap counted.
     */
    protected void pickAndAddAfter(AddNewDeviceActivity screen, Runnable meanwhile, SimulatedDevice... devices) {
        ListView list = screen.findViewById(android.R.id.list);
        TextView add = screen.findViewById(R.id.addButton);
        waitInTime("the devices picked in the scan list", () -> {
            AddNewDeviceAdapter adapter = (AddNewDeviceAdapter) list.getAdapter();
            List<Integer> rows = rowsFor(adapter, devices);
            if (rows.size() != devices.length) {
                return false;
            }
            for (int row : rows) {
                View shown = list.getChildAt(row - list.getFirstVisiblePosition());
                if (shown == null) {
                    return false;
                }
                if (!adapter.getCheckedArray()[row]) {
                    press(shown);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            return add.getText().toString().endsWith("(" + devices.length + ")");
        });
        meanwhile.run();
        press(add);
    }

    private static List<Integer> rowsFor(AddNewDeviceAdapter adapter, SimulatedDevice... devices) {
        List<Integer> rows = new ArrayList<>();
        for (SimulatedDevice device : devices) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (device.getUuid().equals(adapter.getItem(i).getUuid())) {
                    rows.add(i);
                }
            }
        }
        return rows;
    }

    /** The settings screen the app opened after the last claim. */
    protected Intent lastItemScreen;

    /**
     * Claims the devices one by one on the claim screen opened from the dashboard (an ordinary
     * user picks one device per claim); each claim ends on the new device's settings screen.
     * Returns the devices as the location now holds them, back on the dashboard.
     */
    protected List<Device> claim(DashboardActivity dashboard, SimulatedDevice... devices) {
        AddNewDeviceActivity screen = openClaimScreen(dashboard);
        List<Device> claimed = new ArrayList<>();
        for (SimulatedDevice device : devices) {
            pickAndAdd(screen, device);
            lastItemScreen = waitForStartInTime(OperableItemSettingsActivity_.class);
            waitInTime("the claimed device in the location", () -> device.isClaimed() && deviceWithMac(device) != null);
            claimed.add(deviceWithMac(device));
        }
        pressBack(screen, dashboard);
        return claimed;
    }

    /** Presses the back button on the top screen and waits until the screen beneath it is back. */
    protected void pressBack(Activity top, Activity beneath) {
        top.onBackPressed();
        waitInTime(beneath.getClass().getSimpleName() + " back", () -> resumed(beneath));
    }

    /** Signs up with the location permission granted and claims the devices; returns the dashboard. */
    protected DashboardActivity signUpAndClaim(String email, SimulatedDevice... devices) {
        grantLocation();
        DashboardActivity dashboard = signUp(email);
        claim(dashboard, devices);
        return dashboard;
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

    /** The dashboard list's row of this item, once it is laid out. */
    protected View dashboardRow(DashboardActivity dashboard, long aviId) {
        View[] row = new View[1];
        waitInTime("the dashboard row of " + aviId, () -> {
            RecyclerView list = dashboard.findViewById(R.id.list);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
                if (holder instanceof OperableItemListItemViewHolder
                        && ((OperableItemListItemViewHolder) holder).getItem() != null
                        && ((OperableItemListItemViewHolder) holder).getItem().getAviId() == aviId) {
                    row[0] = holder.itemView;
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** Drags the slider of a dashboard row to this level and lets go. */
    protected void dragDimmer(View row, int level) {
        SeekBar dimmer = row.findViewById(R.id.item_dimming);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(dimmer).getOnSeekBarChangeListener();
        dimmer.setProgress(level);
        drag.onStartTrackingTouch(dimmer);
        drag.onProgressChanged(dimmer, level, true);
        drag.onStopTrackingTouch(dimmer);
        settle();
    }

    /** The item's settings screen, opened with the arrow of its dashboard row. */
    protected OperableItemSettingsActivity openSettingsOf(DashboardActivity dashboard, long aviId) {
        press(dashboardRow(dashboard, aviId).findViewById(R.id.arrow_view));
        return launch(OperableItemSettingsActivity_.class, waitForStartInTime(OperableItemSettingsActivity_.class));
    }

    /** The settings screen's menu cell with this label, or null. */
    protected static View menuButton(View view, String label) {
        if (view.getId() == R.id.menu_container) {
            TextView name = view.findViewById(R.id.menu_name);
            if (name != null && label.contentEquals(name.getText())) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = menuButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the name into the app's "new group/scene" dialog and confirms it. */
    protected void answerNameDialog(String name) {
        settle();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText(name);
        press(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        settle();
    }

    /** Feeds the bridge device's advertisement to the app's scan until the mesh is connected. */
    protected void connectMeshThrough(SimulatedDevice bridge) {
        waitInTime("a mesh connection", () -> {
            MeshConnection.advertise(bridge);
            return app().getBLEService().isMeshActive();
        });
    }
}
