package com.alvafen.app.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.alvafen.app.DeviceAccountTestBase;
import com.alvafen.domain.Capability;
import com.alvafen.domain.User;
import com.alvafen.util.DateUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/**
 * The rating prompt, asked by the rules of the server's rating configuration. The app asks only
 * from Monday to Thursday: the date the rules read is a Tuesday here, whatever the day.
 */
@Config(shadows = AppRatingCoordinatorTest.OnATuesday.class)
public class AppRatingCoordinatorTest extends DeviceAccountTestBase {

    @Implements(DateUtils.class)
    public static class OnATuesday {
        @Implementation
        protected Calendar calendarNow() {
            Calendar tuesday = Calendar.getInstance();
            tuesday.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
            return tuesday;
        }
    }

    @Test
    public void promptAfterAQuickConnectionWhenTheRulesHoldAndRatingIsSentToTheServer() throws Exception {
        // One connection of up to 60 s (a loaded machine connects slowly) is enough, the rest of
        // the rules as the server says.
        servers.api().setRatingConfig(60000, 1, 10);
        connectWithALampInTheAccount(this, "rate@example.com");

        waitFor("the rating prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enjoying the app?", String.valueOf(shadowOf(prompt).getTitle()));
        press(prompt.getButton(DialogInterface.BUTTON_POSITIVE));

        waitFor("the rating on the server", () -> servers.api().ratingInfo("rate@example.com") != null);
        assertEquals("rated", servers.api().ratingInfo("rate@example.com").get("rate_status").getAsString());
        Intent store = nextStartedActivity();
        while (store != null && !Intent.ACTION_VIEW.equals(store.getAction())) store = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details?id="));
    }

    /** A user allowed to be asked, with a lamp, whose phone connects to the mesh once. */
    static void connectWithALampInTheAccount(DeviceAccountTestBase test, String email) throws Exception {
        test.signUpClosingScreens(email);
        addDeviceOnTheServer(7, 30, 1, "AA:BB:CC:00:00:07", "1.0.0");
        servers.api().grantCapability(email, "RATE_APP");
        // The capability comes with the next credentials.
        servers.api().expireTokens(email);
        test.waitLong("the lamp and the capability", () -> test.item(7) != null
                && User.getInstance().getCredentials().hasCapability(Capability.RateApp));
        SimulatedDevice lamp = MeshNetwork.get().addClaimedDevice(7, 30, 1, "AA:BB:CC:00:00:07");
        test.connectMesh(lamp);
    }
}
