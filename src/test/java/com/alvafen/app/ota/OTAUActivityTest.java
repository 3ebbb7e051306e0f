package com.alvafen.app.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.DeviceAccountTestBase;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.domain.Device;
import com.alvafen.domain.Firmware;
import com.alvafen.persistence.FirmwareManager;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/** Firmware update: the file the server links to, checked, offered on the update screen. */
public class OTAUActivityTest extends DeviceAccountTestBase {

    private static final String EMAIL = "ota@example.com";

    @Test
    public void firmwareTheServerLinksIsDownloadedAndOfferedOnTheUpdateScreen() throws Exception {
        DashboardActivity dashboard = signUpClosingScreens(EMAIL);
        addDeviceOnTheServer(7, 30, 1, "AA:BB:CC:00:00:07", "1.0.0");
        // The first sync of a new session looks for firmware of the account's devices.
        dashboard = signInAgain(dashboard, EMAIL);
        waitFor("the device in the account", () -> item(7) != null);

        Device device = (Device) item(7);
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
