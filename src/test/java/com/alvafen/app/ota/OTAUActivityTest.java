package com.alvafen.app.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.alvafen.AppTestBase;
import com.alvafen.R;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.domain.Device;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.User;
import com.alvafen.persistence.FirmwareManager;
import com.google.common.base.Optional;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Firmware update: the file the server links to, checked, offered on the update screen. */
public class OTAUActivityTest extends AppTestBase {

    private static final String EMAIL = "ota@example.com";

    @Test
    public void firmwareTheServerLinksIsDownloadedAndOfferedOnTheUpdateScreen() throws Exception {
        DashboardActivity dashboard = signUp(EMAIL);
        addDeviceOnTheServer(7, 30, 1, "AA:BB:CC:00:00:07", "1.0.0");
        waitLong("the device in the account", () -> item(7) != null);
        // A refreshed session refreshes the products, which looks for new firmware.
        servers.api().expireTokens(EMAIL);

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

    private Item item(long avid) {
        Location location = AviOnSession_.getInstance_(app()).getCurrentLocation();
        if (location == null) return null;
        Optional<Item> item = location.findItem(avid);
        return item.isPresent() ? item.get() : null;
    }

    /** What another phone of the same account would push: a device in the current location. */
    static void addDeviceOnTheServer(long avid, int vendor, int product, String mac, String version) throws Exception {
        String body = "{\"updated_at\":0,\"changes\":[{\"action\":\"create\",\"type\":\"device\",\"avid\":" + avid
                + ",\"data\":{\"avid\":" + avid + ",\"name\":\"Desk lamp\",\"mac_address\":\"" + mac
                + "\",\"vendor_code\":" + vendor + ",\"product_code\":" + product
                + ",\"versions\":[\"" + version + "\"],\"mesh_status\":\"available\"}}]}";
        HttpURLConnection connection = (HttpURLConnection) new URL(servers.api().getUrl() + "/changes").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", "Token " + User.getInstance().getCredentials().getAuthenticationToken());
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** Waits across a few sync periods (15 s each). */
    private void waitLong(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3; i++) {
            try {
                waitFor(what, condition);
                return;
            } catch (AssertionError e) {
                if (i == 2) throw e;
            }
        }
    }
}
