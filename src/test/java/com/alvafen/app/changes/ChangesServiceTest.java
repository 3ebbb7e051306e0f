/*
 * Checks the changes service against the server replacement. Another session of the same account
 * pushes creates and updates, and each sync tick must bring them into the app's location model.
 * Further cases cover a firmware list kept whole and in order, an expired token refreshed before
 * syncing goes on, a revoked session that sends the user back to login, and the product catalogue
 * loaded from the server. Syncs are driven by hand through updateChanges. After each test
 * AppStatics.reset stops the service and clears the changes listener, so the next test starts
 * without them.
 */
package com.alvafen.app.changes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvafen.AppTestBase;
import com.alvafen.app.login.LoginRegisterActivity_;
import com.alvafen.domain.Device;
import com.alvafen.domain.Location;
import com.alvafen.domain.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;

/** The changes service keeping the app's model in step with the server (replacement). */
public class ChangesServiceTest extends AppTestBase {

    /** Each test its own account: the server replacement lives as long as the class. */
    private String email;

    private Location location() {
        return app().getSession().getCurrentLocation();
    }

    /**
     * This is a linear search by name that returns the first match, or null until a sync adds the
     * device; the waits rely on that null.
     */
    private Device device(String name) {
        for (Device device : location().getDevices()) {
            if (name.equals(device.getName())) {
                return device;
            }
        }
        return null;
    }

    /** One tick of the service's timer. */
    private void sync() {
        // Calling the tick directly, instead of waiting on the timer, lets each test decide when a
        // sync happens.
        app().getChangesService().updateChanges();
    }

    private OtherSession signUpWithServices(String email) {
        // The e-mail is stored so that expireTokens and revokeSessions later act on this test's
        // account.
        this.email = email;
        signUp(email);
        // Both the service and a ready session are needed; pushing or syncing earlier could find
        // no service or no current location.
        waitFor("changes service", () -> app().getChangesService() != null && app().getSession().isReady());
        // This logs in a second time with the same credentials, so what this session changes
        // reaches the app only through sync.
        return new OtherSession(servers.api().getUrl(), email, PASSWORD);
    }

    @After
    public void forgetTheApplication() {
        AppStatics.reset(app());
    }

    @Test
    public void changesMadeByAnotherSessionReachTheModelOnTheNextSync() {
        OtherSession phone = signUpWithServices("pull@example.com");
        long home = location().getAviId();

        phone.push("create", "device", home, 7, OtherSession.bulb(7, home, "Porch", "AA:BB:CC:00:00:07"));
        sync();
        waitFor("the new device in the model", () -> device("Porch") != null);
        assertEquals(7, device("Porch").getAviId());

        // The update carries only avid and name, and the test checks only that the rename arrives.
        JsonObject rename = new JsonObject();
        rename.addProperty("avid", 7);
        rename.addProperty("name", "Porch light");
        phone.push("update", "device", home, 7, rename);
        sync();
        waitFor("the rename in the model", () -> device("Porch light") != null);
    }

    @Test
    public void aDevicesLongerFirmwareListFromAnotherSessionIsKeptWhole() {
        OtherSession phone = signUpWithServices("versions@example.com");
        long home = location().getAviId();
        phone.push("create", "device", home, 9, OtherSession.bulb(9, home, "Desk", "AA:BB:CC:00:00:09"));
        sync();
        waitFor("the new device in the model", () -> device("Desk") != null);

        JsonObject update = new JsonObject();
        update.addProperty("avid", 9);
        update.addProperty("name", "Desk lamp");
        // There are two versions where bulb() seeded one, and the assertion below also checks that
        // their order is kept.
        JsonArray versions = new JsonArray();
        versions.add("2.1.0");
        versions.add("1.0.3");
        update.add("versions", versions);
        phone.push("update", "device", home, 9, update);
        sync();
        waitFor("the update in the model", () -> device("Desk lamp") != null);
        assertArrayEquals(new String[]{"2.1.0", "1.0.3"}, device("Desk lamp").getHardwareDescriptor().getFirmwares());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndSyncGoesOn() {
        OtherSession phone = signUpWithServices("expired@example.com");
        // The token is read before it expires, so the wait below can recognise a refreshed one by
        // inequality.
        String oldToken = User.getInstance().getCredentials().getAuthenticationToken();
        long home = location().getAviId();
        phone.push("create", "device", home, 8, OtherSession.bulb(8, home, "Hall", "AA:BB:CC:00:00:08"));
        // The device is pushed while the token still works; only the app's later fetch meets the
        // expired token.
        servers.api().expireTokens(email);

        sync();
        waitFor("new credentials", () -> !oldToken.equals(User.getInstance().getCredentials().getAuthenticationToken()));
        // The test syncs again after the refresh instead of relying on the first tick to fetch the
        // device as well.
        sync();
        waitFor("the device created meanwhile", () -> device("Hall") != null);
        assertTrue(User.isAuthenticated());
    }

    @Test
    public void aRevokedSessionSendsTheUserToLogin() {
        signUpWithServices("revoked@example.com");
        // The login screen finished on sign-up; the system destroys it (Robolectric does not),
        // which clears the application's "on login" mark.
        app().setOnLogin(false);
        // The sessions are revoked on the server after sign-up, so the app's next sync is refused.
        servers.api().revokeSessions(email);

        sync();
        waitForStart(LoginRegisterActivity_.class);
        assertFalse(User.isAuthenticated());
    }

    @Test
    public void productsAndTheirFirmwareComeFromTheServer() {
        // This product exists only on the server. Its empty configuration and firmware lists must
        // still load into the catalogue.
        JsonObject sensor = new JsonObject();
        sensor.addProperty("name", "Daylight sensor");
        sensor.addProperty("vendor_code", 30);
        sensor.addProperty("product_code", 18);
        sensor.addProperty("vendor_name", "Vendor");
        sensor.addProperty("micro_controllers", 1);
        JsonArray features = new JsonArray();
        features.add("CONTROLLER");
        sensor.add("features", features);
        sensor.add("configurations", new JsonArray());
        sensor.add("firmwares", new JsonArray());
        // It is added before sign-up, so the catalogue the app fetches already holds it.
        servers.api().addProduct(sensor);

        signUpWithServices("products@example.com");

        waitFor("the catalogue", () -> app().getProductsManager().find(30, 18).isPresent());
        assertEquals("Daylight sensor", app().getProductsManager().find(30, 18).get().getName());
        // Vendor 30, product 1 is the seeded bulb. Its first firmware, 2.1.0, comes from the
        // server's seeded catalogue, not from this test.
        assertEquals("2.1.0", app().getProductsManager().find(30, 1).get().getFirmwares().get(0).getVersion());
    }
}
