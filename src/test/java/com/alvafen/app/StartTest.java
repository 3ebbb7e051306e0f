/*
 * Tests the app from the launcher through sign-up, login and the dashboard drawer to logout, each
 * against the replacement servers. Most tests sign up first through the base class, then open
 * sections by their drawer icons. For the lists test, items are added through a second server
 * session of the same account, so after logging out and in again they must come to the app by
 * sync. The error test drives the login screen directly and checks the message shown for each
 * rejected input.
 */
package com.alvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.ble.MeshConnection;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.device.NotificationsFragment;
import com.alvafen.app.device.SettingsFragment;
import com.alvafen.app.device.list.ControllersListFragment;
import com.alvafen.app.device.list.SchedulesListFragment;
import com.alvafen.app.login.LoginRegisterActivity;
import com.alvafen.app.login.LoginRegisterActivity_;
import com.alvafen.app.tour.TourActivity_;
import com.alvafen.domain.User;
import com.alvafen.persistence.UserManager;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import stubs.mesh.MeshNetwork;


/** The program's start: launcher, login and register, the dashboard with its drawer, logout. */
public class StartTest extends AccountTestBase {

    @Test
    public void signedOutUserIsSentFromTheLauncherToLogin() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertNotNull(launcher);
        Class<?> launcherClass;
        try {
            // The launcher activity's class is loaded by the name in the launch intent, so the
            // test follows whatever the manifest marks as the launcher.
            launcherClass = Class.forName(launcher.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // asSubclass fails at once if that class is not an Activity.
        launch(launcherClass.asSubclass(android.app.Activity.class), launcher);

        assertNotNull(waitForStart(LoginRegisterActivity_.class));
    }

    @Test
    public void newAccountIsVerifiedAndLandsOnTheDashboardWithServicesRunning() {
        DashboardActivity dashboard = signUp("ann@example.com");

        assertTrue(User.isAuthenticated());
        assertFalse(User.getInstance().needEmailVerification());
        // The services are polled for rather than checked at once after the dashboard opens.
        waitFor("services", () -> app().getBLEService() != null && app().getChangesService() != null);
        assertFalse(dashboard.isFinishing());
    }

    @Test
    public void tourOpensOnTheFirstDashboardOfAUserOnly() {
        signUp("tina@example.com");
        // Signing up starts the tour once; the e-mail is then recorded as having seen it, so the
        // second dashboard launch must not start it again.
        assertTrue(startedSince(TourActivity_.class));
        assertTrue(UserManager.hasSeenTourUser("tina@example.com"));

        launch(DashboardActivity_.class, new Intent(app(), DashboardActivity_.class));
        assertFalse(startedSince(TourActivity_.class));
    }

    @Test
    public void drawerLogoutWithTheMeshConnectedReturnsToLoginAndClearsTheSession() {
        // A claimed device in the simulated mesh, plus scanning allowed, lets the app join the
        // mesh before logging out.
        MeshNetwork.get().addClaimedDevice(7, 30, 1, "AA:BB:CC:00:00:07");
        MeshConnection.allowScanning(app());
        DashboardActivity dashboard = signUp("leo@example.com");
        waitFor("services", () -> app().getBLEService() != null && app().getChangesService() != null);
        // Resuming the service starts the mesh scan, which would otherwise wait for the location
        // settings answer.
        app().getBLEService().resume();
        waitFor("the mesh", () -> {
            hearDevicesInRange();
            return app().getBLEService().isMeshActive();
        });

        openDrawerItem(dashboard, R.drawable.icon_logout);

        // Logout must stop the sync service, end the session and leave nothing for UserManager to
        // restore on the next start.
        assertNotNull(waitForStart(LoginRegisterActivity_.class));
        assertFalse(User.isAuthenticated());
        assertNull(app().getChangesService());
        assertFalse(app().getSession().isAuthenticated());
        assertNull(new UserManager().restore());
    }

    /** The lists: favourites first (the location has 3), then devices, groups and scenes from the drawer. */
    @Test
    public void existingAccountLogsInAgainAndSeesItsItemsInTheLists() {
        DashboardActivity dashboard = signUp("max@example.com");
        // Favourite positions 1 to 3 go to 101 to 103, device 104 has none, and group 201 holds
        // device 101.
        new OtherPhone(servers, "max@example.com", PASSWORD)
                .create("device", favourite(OtherPhone.hardware(101, "Kitchen lamp", 1), 1))
                .create("device", favourite(OtherPhone.hardware(102, "Desk lamp", 1), 2))
                .create("device", favourite(OtherPhone.hardware(103, "Porch light", 2), 3))
                .create("device", OtherPhone.hardware(104, "Attic bulb", 1))
                .create("group", groupOf(201, "Downstairs", 101))
                .create("scene", OtherPhone.unit(301, "Evening"));
        openDrawerItem(dashboard, R.drawable.icon_logout);
        waitForStart(LoginRegisterActivity_.class);

        // The items are checked after a fresh login, so they have to come from the account on the
        // server.
        dashboard = logIn("max@example.com");

        assertEquals("max@example.com", User.getInstance().getEmail());
        List<String> favourites = textsOn(dashboard);
        assertTrue(favourites.toString(), favourites.contains(dashboard.getString(R.string.favorites)));
        assertTrue(favourites.containsAll(Arrays.asList("Kitchen lamp", "Desk lamp", "Porch light")));
        // Attic bulb has no favorite position, so it is missing from the favourites list but shown
        // in the full device list.
        assertFalse(favourites.contains("Attic bulb"));
        openDrawerItem(dashboard, R.drawable.icon_dashboard);
        assertTrue(textsOn(dashboard).containsAll(Arrays.asList("Kitchen lamp", "Attic bulb")));
        openDrawerItem(dashboard, R.drawable.icon_group);
        assertTrue(textsOn(dashboard).contains("Downstairs"));
        // The groups list shows the group, not its member device.
        assertFalse(textsOn(dashboard).contains("Kitchen lamp"));
        openDrawerItem(dashboard, R.drawable.icon_scenes);
        assertTrue(textsOn(dashboard).contains("Evening"));
    }

    @Test
    public void drawerOpensEachSection() {
        DashboardActivity dashboard = signUp("sam@example.com");

        openDrawerItem(dashboard, R.drawable.icon_schedules);
        // Each drawer icon swaps the shown section fragment to the matching type.
        assertTrue(shownSection(dashboard) instanceof SchedulesListFragment);
        openDrawerItem(dashboard, R.drawable.icon_controller);
        assertTrue(shownSection(dashboard) instanceof ControllersListFragment);
        openDrawerItem(dashboard, R.drawable.icon_notifications);
        assertTrue(shownSection(dashboard) instanceof NotificationsFragment);
        openDrawerItem(dashboard, R.drawable.icon_settings);
        assertTrue(shownSection(dashboard) instanceof SettingsFragment);
        assertTrue(textsOn(dashboard).contains(dashboard.getString(R.string.drawer_settings)));
    }

    /** A wrong password, an e-mail already used and a too short password: the app's messages, no session. */
    @Test
    public void loginAndRegisterErrorsShowTheAppsMessages() {
        accountOnOtherPhone("eve@example.com");
        LoginRegisterActivity login = launch(LoginRegisterActivity_.class, new Intent(app(), LoginRegisterActivity_.class));
        TextView error = login.findViewById(R.id.login_error);

        // A known e-mail with the wrong password gives the invalid-credentials message once the
        // server has answered.
        submit(login, R.id.login_button, "eve@example.com", "wrong-pass");
        waitFor("error", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.invalid_credentials), error.getText().toString());

        press(login.findViewById(R.id.switch_mode));
        ((EditText) login.findViewById(R.id.register_first_name)).setText("Eve");
        ((EditText) login.findViewById(R.id.register_last_name)).setText("Ray");
        // Registering with the e-mail of the account created above gives the already-used message.
        submit(login, R.id.register_button, "eve@example.com", PASSWORD);
        waitFor("error", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.already_used_mail), error.getText().toString());

        // A three-letter password is rejected with only a settle and no wait. No mail goes to the
        // new address, no session is made, and no dashboard opens.
        submit(login, R.id.register_button, "new@example.com", "abc");
        settle();
        assertEquals(login.getString(R.string.error_invalid_password), error.getText().toString());
        assertTrue(servers.api().mailsTo("new@example.com").isEmpty());
        assertFalse(User.isAuthenticated());
        assertFalse(startedSince(DashboardActivity_.class));
    }

    // helpers

    private void submit(LoginRegisterActivity login, int button, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        press(login.findViewById(button));
    }

    /**
     * favorite holds the item's position in the favourites list.
     */
    private static com.google.gson.JsonObject favourite(com.google.gson.JsonObject item, int position) {
        item.addProperty("favorite", position);
        return item;
    }

    /**
     * A group with a single member device id in its devices array.
     */
    static com.google.gson.JsonObject groupOf(long avid, String name, long member) {
        com.google.gson.JsonObject group = OtherPhone.unit(avid, name);
        com.google.gson.JsonArray devices = new com.google.gson.JsonArray();
        devices.add(member);
        group.add("devices", devices);
        return group;
    }

}
