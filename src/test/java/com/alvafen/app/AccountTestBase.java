package com.alvafen.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvafen.AppTestBase;
import com.alvafen.R;
import com.alvafen.app.ble.MeshConnection;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.login.LoginRegisterActivity;
import com.alvafen.app.login.LoginRegisterActivity_;


import java.util.ArrayList;
import java.util.List;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;


import static org.robolectric.Shadows.shadowOf;

/**
 * Tests of the signed-in screens: each test starts as a new process would (see FreshProcess);
 * accounts can be made on the server as a user does on another phone and logged in through the
 * login screen; helpers read the screen and use the dashboard's drawer.
 */
public abstract class AccountTestBase extends AppTestBase {

    /** An account made and verified on another phone, which then adds what the test gives it. */
    protected OtherPhone accountOnOtherPhone(String email) {
        return OtherPhone.register(servers, email, PASSWORD);
    }

    /** Logs in through the login screen and returns the dashboard it opens. */
    protected DashboardActivity logIn(String email) {
        LoginRegisterActivity login = launch(LoginRegisterActivity_.class, new Intent(app(), LoginRegisterActivity_.class));
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
        press(login.findViewById(R.id.login_button));
        return launch(DashboardActivity_.class, startedBeforeClosing(DashboardActivity_.class));
    }

    /**
     * Waits until the app starts an activity of this class, leaving the screen that started it
     * open: on a phone the new screen starts before the finished one stops, so the app never goes
     * to the background in between (which would stop its services).
     */
    private Intent startedBeforeClosing(Class<?> type) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            Intent started = startedIntent(type);
            if (started != null) {
                return started;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("timed out waiting for the start of " + type.getSimpleName());
    }

    protected Fragment shownSection(DashboardActivity dashboard) {
        dashboard.getSupportFragmentManager().executePendingTransactions();
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.devices_fragment);
    }

    /** The texts of the visible views of the screen, laid out on a phone-sized window. */
    protected static List<String> textsOn(Activity activity) {
        return textsIn(activity.getWindow().getDecorView());
    }

    protected static List<String> textsIn(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText() != null) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Whether the app asked to start an activity of this class since the last look. */
    protected boolean startedSince(Class<?> type) {
        return startedIntent(type) != null;
    }

    protected Intent startedIntent(Class<?> type) {
        Intent found = null;
        Intent next;
        while ((next = nextStartedActivity()) != null) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                found = next;
            }
        }
        return found;
    }

    /** Whether the app has a Bluetooth LE scan running. */
    protected boolean scanning() {
        return !scanCallbacks().isEmpty();
    }

    /** The phone's radio: the app's running scans hear the advertisement of each device in range. */
    protected void hearDevicesInRange() {
        for (SimulatedDevice device : MeshNetwork.get().getDevices()) {
            if (device.isInRange()) {
                MeshConnection.advertise(device);
            }
        }
    }
}
