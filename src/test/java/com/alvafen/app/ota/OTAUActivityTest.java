package com.alvafen.app.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.DeviceAccountTestBase;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.domain.Device;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.MeshStatus;
import com.alvafen.persistence.FirmwareManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/**
 * Firmware update: the file the server links to, checked, offered on the update screen and sent
 * to the device over its update link; the device runs the new version, which the server learns.
 */
public class OTAUActivityTest extends DeviceAccountTestBase {

    private SimulatedDevice lamp;
    private Device device;

    @Test
    public void firmwareTheServerLinksIsInstalledOnTheDevice() throws Exception {
        OTAUActivity screen = updateScreen("ota@example.com");

        press(screen.findViewById(R.id.otau_start));
        waitWhileTimePasses("the new firmware on the lamp", () -> "2.1.0".equals(lamp.getFirmwareVersion()));
        // The lamp is back in the mesh: the app reconnects to it and checks it answers.
        TextView status = screen.findViewById(R.id.otau_status);
        waitWhileTimePasses("the update finished", () -> app().getString(R.string.wake_up_ota_finish).contentEquals(status.getText()));
        assertEquals(MeshStatus.AVAILABLE, device.getHardwareDescriptor().getMeshStatus());
        assertEquals("2.1.0", device.getHardwareDescriptor().getAvionFirmware());
        waitFor("the new version on the server", () -> "2.1.0".equals(servers.api().object("ota@example.com",
                servers.api().currentLocation("ota@example.com"), "devices", 7).getAsJsonArray("versions").get(0).getAsString()));
    }

    @Test
    public void bootLoaderTooOldForTheFirmwareStopsTheUpdateBeforeTheImageIsSent() throws Exception {
        OTAUActivity screen = updateScreen("old@example.com");
        // Firmware from 1.14 on needs boot-loader 0x4A or later.
        lamp.getUpdateLink().setBootLoaderVersion(0x49);

        press(screen.findViewById(R.id.otau_start));
        TextView status = screen.findViewById(R.id.otau_status);
        waitWhileTimePasses("step 2 failed", () -> app().getString(R.string.otau_fail_step2).contentEquals(status.getText()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.otau_retry).getVisibility());
        assertEquals(0, lamp.getUpdateLink().getReceivedBytes());
        assertEquals("1.0.0", lamp.getFirmwareVersion());
        assertEquals("1.0.0", device.getHardwareDescriptor().getAvionFirmware());
    }

    /**
     * The update screen of a lamp of the account in the mesh, for the firmware the server links
     * (downloaded and checked).
     */
    private OTAUActivity updateScreen(String email) throws Exception {
        DashboardActivity dashboard = signUpClosingScreens(email);
        addDeviceOnTheServer(7, 30, 1, "AA:BB:CC:00:00:07", "1.0.0");
        // The first sync of a new session looks for firmware of the account's devices.
        dashboard = signInAgain(dashboard, email);
        waitFor("the device in the account", () -> item(7) != null);
        lamp = MeshNetwork.get().addClaimedDevice(7, 30, 1, "AA:BB:CC:00:00:07");
        connectMesh(lamp);
        // The phone's GATT connections to the lamp's address reach the lamp's update link.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lamp.getBluetoothAddress())).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt link = shadowOf(gatt);
            lamp.getUpdateLink().getServices().forEach(link::addDiscoverableService);
            link.setGattCallback(lamp.getUpdateLink().open(gatt, link.getGattCallback()));
        });

        device = (Device) item(7);
        Firmware firmware = device.getHardwareDescriptor().firmwareToUpdate();
        assertEquals("2.1.0", firmware.getVersion());
        File file = new File(FirmwareManager.getFirmwarePath(firmware));
        byte[] served = get(servers.api().getUrl() + "/firmware-files/" + firmware.getId() + ".img");
        waitLong("the firmware file", () -> file.exists() && file.length() == served.length);
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));

        OTAHelper.startOTA(device, dashboard);
        OTAUActivity screen = launch(OTAUActivity_.class, waitForStart(OTAUActivity_.class));
        assertEquals("Firmware 2.1.0 ready to install", ((TextView) screen.findViewById(R.id.otau_title)).getText().toString());
        assertTrue(screen.findViewById(R.id.otau_start).isEnabled());
        return screen;
    }

    /** Waits while the main looper's clock moves on too (the update runs on delayed steps). */
    private void waitWhileTimePasses(String what, Callable<Boolean> condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.call();
        });
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
