package com.alvafen.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.alvafen.AppTestBase;
import com.alvafen.R;
import com.alvafen.app.ble.MeshConnection;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.login.LoginRegisterActivity_;
import com.alvafen.app.validation.ValidationActivity_;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.User;
import com.calterex.csrmesh2.MeshService;
import com.google.common.base.Optional;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.mesh.SimulatedDevice;

/** Helpers for tests that need a signed-in account with a device, and the mesh. */
public abstract class DeviceAccountTestBase extends AppTestBase {

    /**
     * The phone as a real one is: it has an Android id (Robolectric's has none), and the user
     * allowed the app to look for its devices (the mesh scan needs location).
     */
    @Before
    public void realPhone() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * As the system does, a service the app is still bound to keeps running when it is asked to
     * stop (the mesh service stays bound while the app goes to the background and back); other
     * stops go on to AppTestBase.
     */
    @Override
    protected void runStartedServices() {
        List<Intent> stops = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
            stops.add(intent);
        }
        for (Intent stop : stops) {
            if (!MeshService.class.getName().equals(stop.getComponent().getClassName())) {
                app().stopService(stop);
            }
        }
        super.runStartedServices();
    }

    /** What another phone of the same account would push: a device in the current location. */
    protected static void addDeviceOnTheServer(long avid, int vendor, int product, String mac, String version) throws Exception {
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

    /** The item of the current location with that id, or null. */
    public Item item(long avid) {
        Location location = AviOnSession_.getInstance_(app()).getCurrentLocation();
        if (location == null) return null;
        Optional<Item> item = location.findItem(avid);
        return item.isPresent() ? item.get() : null;
    }

    /**
     * Signs up as AppTestBase.signUp does, but closes each screen that finished as the system
     * would: the login screen marks the app as on login until it is destroyed, and the app going
     * to the background and back between screens starts the mesh scan.
     */
    public DashboardActivity signUpClosingScreens(String email) {
        ActivityController<LoginRegisterActivity_> login = Robolectric.buildActivity(LoginRegisterActivity_.class,
                new Intent(app(), LoginRegisterActivity_.class)).setup();
        settle();
        press(login.get().findViewById(R.id.switch_mode));
        ((EditText) login.get().findViewById(R.id.login_email)).setText(email);
        ((EditText) login.get().findViewById(R.id.login_password)).setText(PASSWORD);
        ((EditText) login.get().findViewById(R.id.register_first_name)).setText("Ann");
        ((EditText) login.get().findViewById(R.id.register_last_name)).setText("Lee");
        press(login.get().findViewById(R.id.register_button));
        Intent validation = waitForStart(ValidationActivity_.class);
        closeIfFinished(login);
        assertEquals(200, httpGet(servers.api().verificationLink(email)));
        ActivityController<ValidationActivity_> check = Robolectric.buildActivity(ValidationActivity_.class, validation).setup();
        settle();
        press(check.get().findViewById(R.id.validation_check));
        Intent dashboard = waitForStart(DashboardActivity_.class);
        closeIfFinished(check);
        return launch(DashboardActivity_.class, dashboard);
    }

    /** Signs out from the drawer and in again through the login screen. */
    protected DashboardActivity signInAgain(DashboardActivity dashboard, String email) {
        openDrawerItem(dashboard, R.drawable.icon_logout);
        ActivityController<LoginRegisterActivity_> login = Robolectric.buildActivity(LoginRegisterActivity_.class,
                waitForStart(LoginRegisterActivity_.class)).setup();
        settle();
        ((EditText) login.get().findViewById(R.id.login_email)).setText(email);
        ((EditText) login.get().findViewById(R.id.login_password)).setText(PASSWORD);
        press(login.get().findViewById(R.id.login_button));
        Intent next = waitForStart(DashboardActivity_.class);
        closeIfFinished(login);
        return launch(DashboardActivity_.class, next);
    }

    private void closeIfFinished(ActivityController<?> controller) {
        settle();
        if (controller.get().isFinishing()) {
            controller.pause().stop().destroy();
        }
    }

    /** The phone hears the device's advertisement; the app connects to the mesh through it. */
    public void connectMesh(SimulatedDevice bridge) {
        waitFor("a scan", () -> !scanCallbacks().isEmpty());
        MeshConnection.advertise(bridge);
        waitFor("the mesh", () -> app().getBLEService() != null && app().getBLEService().isMeshActive());
    }
}
