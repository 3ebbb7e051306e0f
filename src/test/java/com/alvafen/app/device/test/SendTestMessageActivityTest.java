/*
 * Drives the raw message tool against one simulated lamp that both the server and the mesh know as
 * device 7. A read of its dimming level is checked in the tool's log. Then a write of level 00 is
 * checked in the log and on the lamp itself.
 */
package com.alvafen.app.device.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.DeviceAccountTestBase;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;

import org.junit.Test;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** The test tool sends raw messages to a device: it reads the lamp's level, then writes a dim level of 0, which switches the lamp off. */
public class SendTestMessageActivityTest extends DeviceAccountTestBase {

    @Test
    public void rawDimmingMessageReachesTheLamp() throws Exception {
        signUpClosingScreens("raw@example.com");
        addDeviceOnTheServer(7, 30, 1, "AA:BB:CC:00:00:07", "1.0.0");
        waitLong("the lamp in the account", () -> item(7) != null);
        // The simulated lamp gets the same id, type numbers and address as the server record added
        // above, and its level is set to 200 so the read below has a known answer.
        SimulatedDevice lamp = MeshNetwork.get().addClaimedDevice(7, 30, 1, "AA:BB:CC:00:00:07");
        lamp.setDimLevel(200);
        connectMesh(lamp);

        SendTestMessageActivity tool = launch(SendTestMessageActivity_.class, SendTestMessageActivity_.intent(app()).deviceId(7).get());
        TextView log = tool.findViewById(R.id.test_message_log);
        // The screen opens on READ DIMMING.
        press(tool.findViewById(R.id.test_message_send));
        // "< " marks an answer line in the log. The wait stops at any answer, so the assertion
        // below prints the whole log when the answer is not the expected one.
        waitFor("the level", () -> log.getText().toString().contains("< "));
        String read = log.getText().toString();
        assertTrue(read, read.contains("< SUCCESS dimming 200"));

        ((Spinner) tool.findViewById(R.id.test_message_verb)).setSelection(Verb.WRITE.ordinal());
        ((Spinner) tool.findViewById(R.id.test_message_noun)).setSelection(Noun.DIMMING.ordinal());
        ((EditText) tool.findViewById(R.id.test_message_payload)).setText("00");
        press(tool.findViewById(R.id.test_message_send));

        // Only text after the first answer is searched; otherwise that answer's "< " would end the
        // wait at once.
        waitFor("the answer", () -> log.getText().toString().substring(read.length()).contains("< "));
        assertTrue(log.getText().toString(), log.getText().toString().contains("> WRITE DIMMING 00"));
        assertEquals(0, lamp.getDimLevel());
    }
}
