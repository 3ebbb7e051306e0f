package com.alvafen.app.settings;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.alvafen.AppTestBase;
import com.alvafen.R;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.FreshProcess;
import com.alvafen.app.ble.MeshConnection;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.domain.Device;
import com.alvafen.domain.HardwareDescriptorableFactory;
import com.alvafen.domain.Location;
import com.alvafen.domain.Product;
import com.alvafen.persistence.ProductsManager_;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/**
 * A signed-in user with one device of the server's catalogue in the account: the device is put
 * into the model and pushed to the server as the claim flow does it (its BLE claim stands in the
 * mesh stand-in), and the phone connects to it as its bridge.
 */
public abstract class ClaimedDeviceTestBase extends AppTestBase {

    protected static final int VENDOR = 30;

    protected String email;
    protected SimulatedDevice simulated;
    protected Device device;

    /**
     * The app's singletons outlive a test here (one JVM runs every test, where the system would
     * start a new process): the user signs out and the bridge, bound to this test's mesh service,
     * lets go of the mesh; FreshProcess (after each test) drops the rest.
     */
    @Before
    public void freshProcess() {
        // Work of an earlier test that was still running may have made some of them again.
        FreshProcess.dropSingletons();
    }

    @After
    public void signOut() {
        if (app().getBLEService() != null) {
            app().getBLEService().pause();
        }
        AviOnSession_.getInstance_(app()).logoutLocal(false);
    }

    /** Drops these singletons, as a new process of the app starts without them. */
    protected static void dropSingletons(String... classNames) throws ReflectiveOperationException {
        for (String singleton : classNames) {
            Field instance = Class.forName(singleton).getDeclaredField("instance_");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Signs up and adds a claimed device of the product (vendor 30) named name; returns the
     * dashboard the sign-up landed on.
     */
    protected DashboardActivity claimedDevice(String email, int productCode, String name) {
        this.email = email;
        DashboardActivity dashboard = signUp(email);
        waitFor("products", () -> ProductsManager_.getInstance_(app()).find(VENDOR, productCode).isPresent());
        Product product = ProductsManager_.getInstance_(app()).find(VENDOR, productCode).get();
        Location location = AviOnSession_.getInstance_(app()).getCurrentLocation();
        long aviId = location.getNextDeviceId();
        simulated = MeshNetwork.get().addClaimedDevice((int) aviId, VENDOR, productCode, "00:11:22:33:44:" + (10 + productCode));
        device = HardwareDescriptorableFactory.create(product, simulated.getUuid(), simulated.getMacAddress());
        device.setAviId(aviId);
        device.setName(name);
        location.addItem(device);
        AviOnSession_.getInstance_(app()).save();
        app().getChangesService().itemCreated(device);
        ChangesListener.getInstance().register(device);
        waitFor("device on the server", () -> serverDevice() != null);
        return dashboard;
    }

    /** The device as the server keeps it, or null. */
    protected com.google.gson.JsonObject serverDevice() {
        return servers.api().object(email, servers.api().currentLocation(email), "devices", device.getAviId());
    }

    /** Lets the phone hear the device's advertisement until the app connects to it as bridge. */
    protected void connectMesh() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app().getBLEService().startScan();
        waitFor("mesh connection", () -> {
            MeshConnection.advertise(simulated);
            return app().getBLEService().isMeshActive();
        });
    }

    /**
     * Waits while the main looper's clock moves on too: the mesh gateway holds a command that
     * follows another of its kind within 150 ms and sends it when that time has passed, and
     * Robolectric's clock only moves when told.
     */
    protected void waitWhileTimePasses(String what, Callable<Boolean> condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.call();
        });
    }

    /** Every view of this class under root, in layout order. */
    protected static <V extends View> List<V> viewsOf(View root, Class<V> type) {
        List<V> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(viewsOf(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /** Types a value into a slider's box and presses Done, as a user sets an exact value. */
    protected void typeValue(View slider, int value) {
        EditText box = slider.findViewById(R.id.value);
        box.setText(String.valueOf(value));
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }
}
