package com.alvafen.app.device.list;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.View.MeasureSpec;

import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.R;
import com.alvafen.app.ble.MeshTestBase;
import com.alvafen.app.device.details.Account;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Item;
import com.google.gson.JsonObject;

import org.junit.Test;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** One controller's configuration copied to a second controller chosen in the clone list. */
public class CloneConfigurationActivityTest extends MeshTestBase {
    private static final String EMAIL = "clone@example.com";
    private static final int VENDOR = 0x10;

    private Controller controller(long avid) {
        return (Controller) location().getItem(Item.Tag.CONTROLLER, avid);
    }

    private JsonObject serverController(long avid) {
        return servers.api().object(EMAIL, servers.api().currentLocation(EMAIL), "controllers", avid);
    }

    @Test
    public void associationOfOneControllerIsClonedToTheChosenOneOnTheMeshAndTheServer() {
        servers.api().addProduct(Account.product(VENDOR, 1, "Lamp", "ON_OFF", "DIM"));
        servers.api().addProduct(Account.product(VENDOR, 9, "Switch", "CONTROLLER"));
        SimulatedDevice lamp = MeshNetwork.get().addClaimedDevice(7, VENDOR, 1, "00:11:22:33:44:55");
        MeshNetwork.get().addClaimedDevice(8, VENDOR, 9, "00:11:22:33:44:66");
        SimulatedDevice second = MeshNetwork.get().addClaimedDevice(10, VENDOR, 9, "00:11:22:33:44:77");
        signUpAndConnect(EMAIL, lamp);
        Account.create(servers.api(), "device", Account.hardware(7, "Lamp", VENDOR, 1, "00:11:22:33:44:55"));
        JsonObject first = Account.hardware(8, "Hall switch", VENDOR, 9, "00:11:22:33:44:66");
        first.addProperty("target_type", "device");
        first.addProperty("target_avid", 7);
        Account.create(servers.api(), "controller", first);
        Account.create(servers.api(), "controller", Account.hardware(10, "Stairs switch", VENDOR, 9, "00:11:22:33:44:77"));
        syncUntil("controllers in the account", () -> controller(8) != null && controller(10) != null
                && controller(8).getOperableItem() != null);

        CloneConfigurationActivity clone = launch(CloneConfigurationActivity_.class,
                CloneConfigurationActivity_.intent(app()).itemLocator(controller(8).getLocator()).get());
        RecyclerView list = clone.findViewById(R.id.items_list_view);
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        row.findViewById(R.id.item_check).performClick();
        shadowOf(clone).clickMenuItem(R.id.menu_save);

        waitWithClock("association on the second controller", () -> second.getLegacyAssociations().containsKey(0));
        assertArrayEquals(new int[]{7, 0}, second.getLegacyAssociations().get(0));
        waitWithClock("association on the server", () -> serverController(10).has("target_avid"));
        assertEquals(7, serverController(10).get("target_avid").getAsLong());
    }
}
