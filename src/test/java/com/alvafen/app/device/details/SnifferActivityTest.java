/*
 * Adds lamp 7 to the account on the server and as a claimed device on the simulated mesh, then
 * connects the phone to the mesh through it. It opens the sniffer for that item and pings from its
 * menu. The test checks that the first listed row is the lamp's PING reply and that the empty view
 * is hidden.
 */
package com.alvafen.app.device.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.R;
import com.alvafen.app.DeviceAccountTestBase;
import com.alvafen.domain.Item;

import org.junit.Test;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** The sniffer lists the mesh traffic of an item: here the lamp's answer to a ping. */
public class SnifferActivityTest extends DeviceAccountTestBase {

    @Test
    public void pingFromTheSnifferListsTheLampsReply() throws Exception {
        signUpClosingScreens("sniff@example.com");
        addDeviceOnTheServer(7, 30, 1, "AA:BB:CC:00:00:07", "1.0.0");
        // The server-side device must reach the app's model before item(7) can supply the locator
        // the sniffer is launched with.
        waitLong("the lamp in the account", () -> item(7) != null);
        // The id and address match the server record, so the mesh device and the account's item
        // are the same lamp.
        SimulatedDevice lamp = MeshNetwork.get().addClaimedDevice(7, 30, 1, "AA:BB:CC:00:00:07");
        connectMesh(lamp);
        Item item = item(7);

        SnifferActivity sniffer = launch(SnifferActivity_.class, SnifferActivity_.intent(app()).itemLocator(item.getLocator()).get());
        pressMenu(sniffer, R.id.menu_ping);

        RecyclerView list = sniffer.findViewById(R.id.list);
        waitFor("the reply in the list", () -> list.getAdapter().getItemCount() > 0);
        settle();
        TextView header = list.getChildAt(0).findViewById(R.id.header);
        String row = header.getText().toString();
        // The row text begins with position 0 and the sender id 7 given to the lamp above.
        assertTrue(row, row.startsWith("0> Sender: 7 / "));
        assertTrue(row, row.contains("VERB: PING"));
        assertEquals(android.view.View.GONE, sniffer.findViewById(R.id.empty).getVisibility());
    }
}
