/*
 * Turns on remote logging from the settings toggle, then writes a log line and brings a lamp into
 * the mesh. The test checks that the log file and a connection event reach the radar server under
 * the phone's id, "phone-1". The toggle must be on before AviOnLogger.i for the line to be
 * expected in the upload.
 */
package com.alvafen.app.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.alvafen.app.DeviceAccountTestBase;
import com.alvafen.R;
import com.alvafen.app.device.DashboardActivity;
import com.google.gson.JsonObject;

import org.junit.Test;

import stubs.mesh.MeshNetwork;

/**
 * Remote logging and analytics: the user turns logging on in the settings; the log file and the
 * connection events go to the radar server.
 */
public class FileLoggerExecutorTest extends DeviceAccountTestBase {

    @Test
    public void logAndConnectionEventAreUploadedToTheRadarServer() throws Exception {
        DashboardActivity dashboard = signUpClosingScreens("log@example.com");
        openDrawerItem(dashboard, R.drawable.icon_settings);
        settle();
        CompoundButton debugger = dashboard.findViewById(R.id.debugger_cell).findViewById(R.id.cell_toggle);
        debugger.setPressed(true);
        press(debugger);

        // The upload must contain this line in the form level letter, slash, tag, colon, message:
        // "I/Lamp: bulb 7 answered the ping".
        AviOnLogger.i("Lamp", "bulb 7 answered the ping");
        addDeviceOnTheServer(7, 30, 1, "AA:BB:CC:00:00:07", "1.0.0");
        waitLong("the lamp in the account", () -> item(7) != null);
        // Connecting the mesh to the claimed lamp raises the connection event looked for below.
        connectMesh(MeshNetwork.get().addClaimedDevice(7, 30, 1, "AA:BB:CC:00:00:07"));

        // The sync timer uploads every 15 s.
        waitLong("the log upload", () -> !servers.radar().logsOf("phone-1").isEmpty());
        // Only the first uploaded log entry is read, so the line must already be in the first
        // upload.
        String log = servers.radar().logsOf("phone-1").get(0).get("log").getAsString();
        assertTrue(log, log.contains("I/Lamp: bulb 7 answered the ping"));
        waitLong("the connection event", () -> servers.radar().eventsOf("phone-1").stream()
                .anyMatch(e -> "connection".equals(e.get("type").getAsString())));
        // The first connection event found is the one whose result must be "success".
        JsonObject connection = servers.radar().eventsOf("phone-1").stream()
                .filter(e -> "connection".equals(e.get("type").getAsString())).findFirst().get();
        assertEquals("success", connection.get("result").getAsString());
    }
}
