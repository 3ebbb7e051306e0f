/*
 * Two tests drive the remote-access bridge's settings screen. The first test has the bridge scan
 * for Wi-Fi through the mesh, picks the one network, types a password, and expects both on the
 * bridge and the SSID on the server. The second test creates the bridge with an offline status and
 * a set IP address. It checks the screen's status line, then pushes an online update from the
 * server and expects the line, the network name and the status image to follow after sync. In both
 * tests the bridge (avid 9) is claimed, connected and synced in before the screen is opened
 * directly by its locator.
 */
package com.alvafen.app.device.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.ble.MeshTestBase;
import com.alvafen.domain.Item;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** The remote-access bridge's Wi-Fi, set up from its settings screen through the mesh. */
public class RabSettingsActivityTest extends MeshTestBase {
    private static final String EMAIL = "bridge@example.com";

    @Test
    public void networkChosenFromTheBridgesScanIsWrittenToTheBridgeWithItsPassword() {
        servers.api().addProduct(Account.product(0x10, 5, "Bridge", "GATEWAY"));
        SimulatedDevice bridge = MeshNetwork.get().addClaimedDevice(9, 0x10, 5, "00:11:22:33:44:99");
        bridge.addWifiNetwork("Home", 6, 60, 2);
        signUpAndConnect(EMAIL, bridge);
        Account.create(servers.api(), "rab", Account.hardware(9, "Bridge", 0x10, 5, "00:11:22:33:44:99"));
        syncUntil("bridge in the account", () -> location().getRabs().size() == 1);

        Intent intent = RabSettingsActivity_.intent(app()).locator(new com.alvafen.domain.ItemLocator(Item.Tag.RAB, 9)).get();
        RabSettingsActivity screen = launch(RabSettingsActivity_.class, intent);
        press(screen.findViewById(R.id.configure_button));
        // the scan's progress dialog comes first; the list of networks follows it
        waitWithClock("networks", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        // Picks the first row of the list, the only network the bridge was given: "Home".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        // After settle, the latest dialog is the password prompt that follows the pick, not the
        // list.
        AlertDialog passwordDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) passwordDialog.findViewById(R.id.rab_wifi_password)).setText("pw1234");
        press(passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE));

        waitWithClock("Wi-Fi on the bridge", () -> bridge.getConfiguration(0x100 + SimulatedDevice.ASSOCIATED_WIFI_NETWORK) != null);
        // ISO_8859_1 maps each byte to one char, so the bytes decode whatever their values. The
        // check only looks for the SSID and the password in them, not at their layout.
        String written = new String(bridge.getConfiguration(0x100 + SimulatedDevice.ASSOCIATED_WIFI_NETWORK), StandardCharsets.ISO_8859_1);
        assertTrue(written, written.contains("Home") && written.contains("pw1234"));
        // The server's record of the bridge is expected to gain the chosen SSID.
        waitWithClock("Wi-Fi on the server", () -> servers.api().object(EMAIL, servers.api().currentLocation(EMAIL), "rabs", 9).has("ssid"));
        assertEquals("Home", servers.api().object(EMAIL, servers.api().currentLocation(EMAIL), "rabs", 9).get("ssid").getAsString());
    }

    @Test
    public void statusReportedByTheServerAndIpReadFromTheBridgeAreShown() {
        servers.api().addProduct(Account.product(0x10, 5, "Bridge", "GATEWAY"));
        SimulatedDevice bridge = MeshNetwork.get().addClaimedDevice(9, 0x10, 5, "00:11:22:33:44:99");
        // Set before connecting, so the screen can read the IP from the bridge.
        bridge.setIpAddress("192.168.1.20");
        signUpAndConnect("status@example.com", bridge);
        JsonObject data = Account.hardware(9, "Bridge", 0x10, 5, "00:11:22:33:44:99");
        // The created record's offline status is what the screen's first line must start with.
        data.addProperty("remote_status", "offline");
        Account.create(servers.api(), "rab", data);
        syncUntil("bridge in the account", () -> location().getRabs().size() == 1);

        Intent intent = RabSettingsActivity_.intent(app()).locator(new com.alvafen.domain.ItemLocator(Item.Tag.RAB, 9)).get();
        RabSettingsActivity screen = launch(RabSettingsActivity_.class, intent);
        TextView info = screen.findViewById(R.id.rab_network);
        // Built from the same string resource the screen uses, so the check follows its wording
        // rather than a fixed text.
        String ip = screen.getString(R.string.rab_ip_address, "192.168.1.20");
        waitWithClock("IP on the screen", () -> info.getText().toString().contains(ip));
        assertTrue(info.getText().toString().startsWith(screen.getString(R.string.rab_status_offline)));

        // An update carries only avid and the changed fields. avid is required, because
        // Account.change reads it with getAsLong and would fail without it.
        JsonObject online = new JsonObject();
        online.addProperty("avid", 9);
        online.addProperty("remote_status", "online");
        online.addProperty("ssid", "Home");
        Account.update(servers.api(), "rab", online);
        // syncUntil rather than waitWithClock, because the change is on the server and reaches the
        // screen only through sync.
        syncUntil("online on the screen", () -> info.getText().toString().startsWith(screen.getString(R.string.rab_status_online)));
        assertTrue(info.getText().toString(), info.getText().toString().contains(screen.getString(R.string.rab_network_name, "Home")));
        // The IP read from the bridge stays in the line after the status changes.
        assertTrue(info.getText().toString().contains(ip));
        ImageView status = screen.findViewById(R.id.rab_status_image);
        // The status image must come from the online drawable resource.
        assertEquals(R.drawable.rab_status_online, shadowOf(status.getDrawable()).getCreatedFromResId());
    }
}
