package com.alvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.FreshProcess;
import com.alvafen.app.countdown.CountdownService_;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.login.LoginRegisterActivity;
import com.alvafen.app.login.LoginRegisterActivity_;
import com.alvafen.app.validation.ValidationActivity_;
import com.alvafen.rest.AviOnRequestFactory_;
import com.calterex.csrmesh2.MeshService;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BiConsumer;

import stubs.keystore.AndroidKeyStoreProvider;
import stubs.mesh.MeshNetwork;
import stubs.server.ReplacementServers;

/**
 * The program as it runs here: the replacement servers on loopback with the app pointed at them
 * (before Robolectric creates the application from the manifest), the mesh stand-in reset and
 * Bluetooth on. Helpers drive the main looper while the app's background threads work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static ReplacementServers servers;

    /**
     * Started afresh for each test class, on the ports of the first start: the app keeps the
     * address it read at its first request, as it keeps the real servers' address.
     */
    @BeforeClass
    public static synchronized void startServers() throws Exception {
        AndroidKeyStoreProvider.install();
        if (servers == null) {
            servers = new ReplacementServers().start(0);
        } else {
            int apiPort = servers.api().getPort();
            int radarPort = servers.radar().getPort();
            servers.stop();
            servers = new ReplacementServers().start(apiPort, radarPort);
        }
        servers.pointAppHere();
    }

    @BeforeClass
    public static void newProcess() {
        FreshProcess.reset();
    }

    /**
     * The process ends with the test: the work it started in the background finishes (up to a
     * few seconds) while its screens still stand, then the screens go with it, before the next
     * test's app starts.
     */
    @After
    public void endProcess() throws InterruptedException {
        ThreadPoolExecutor background = (ThreadPoolExecutor) BackgroundExecutor.DEFAULT_EXECUTOR;
        long end = System.currentTimeMillis() + 3000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while ((background.getActiveCount() > 0 || !background.getQueue().isEmpty()) && System.currentTimeMillis() < end);
        for (ActivityController<? extends Activity> controller : started) {
            (stopped.remove(controller) ? controller : controller.pause().stop()).destroy();
        }
        started.clear();
        shadowOf(Looper.getMainLooper()).idle();
        FreshProcess.reset();
    }

    /**
     * Android's HttpURLConnection hands a 401 answer to a POST back as a response; the JVM's
     * throws HttpRetryException when the body was streamed. The app's request factory is set not
     * to stream here, so the app sees the server's answer as it would on a phone.
     */
    @Before
    public void httpAsOnAPhone() {
        AviOnRequestFactory_.getInstance_(app()).setOutputStreaming(false);
    }

    /** The activities this test started, as the system keeps them. */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /** Those of them that a newer screen covers, as the system stops them. */
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();

    /** The screen the user sees: the newest that is not finishing, or null. */
    private ActivityController<? extends Activity> top() {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (!started.get(i).get().isFinishing()) {
                return started.get(i);
            }
        }
        return null;
    }

    /**
     * As the system does once the next screen is up: never the last one, or the app would go to
     * the background. The screen that a finished one covered comes back before it is destroyed.
     */
    protected void destroyFinished() {
        destroyFinished(null);
    }

    /** The same, once the screen just up is there: it stays, even if it finished itself already. */
    private void destroyFinished(ActivityController<? extends Activity> justUp) {
        boolean anotherIsUp = justUp != null;
        for (ActivityController<? extends Activity> controller : started) {
            anotherIsUp |= !controller.get().isFinishing();
        }
        if (!anotherIsUp) {
            return;
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(started)) {
            if (controller != justUp && controller.get().isFinishing()) {
                started.remove(controller);
                if (!stopped.remove(controller)) {
                    controller.pause();
                    ActivityController<? extends Activity> beneath = top();
                    if (beneath != null && stopped.remove(beneath)) {
                        beneath.restart().resume(); // restart() starts it too
                        shadowOf(Looper.getMainLooper()).idle(); // what it queued on its way back
                    }
                    controller.stop();
                }
                controller.destroy();
            }
        }
    }

    /** The services the app started, as the system keeps them: one instance per class. */
    private final Map<String, Service> services = new HashMap<>();

    @Before
    public void resetMesh() {
        if (System.getenv("APP_LOG") != null) {
            ShadowLog.stream = System.out;
        }
        MeshNetwork.get().reset();
        MeshNetwork.switchBluetoothOn();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Robolectric neither creates started services nor hands bound ones over: do what the
        // system does for the two services the app binds.
        bindLikeTheSystem(CountdownService_.class);
        bindLikeTheSystem(MeshService.class);
    }

    /** Services the app binds: the system keeps them running while bound, even when stopped. */
    private final Set<String> bound = new HashSet<>();

    private void bindLikeTheSystem(Class<? extends Service> type) {
        bound.add(type.getName());
        Intent intent = new Intent(app(), type);
        Service service = serviceFor(type.getName());
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    private Service serviceFor(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** Creates (once) and starts each service the app asked for since the last call. */
    protected void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            serviceFor(intent.getComponent().getClassName()).onStartCommand(intent, 0, 1);
        }
        while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
            if (bound.contains(intent.getComponent().getClassName())) {
                continue;
            }
            Service service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.onDestroy();
            }
        }
    }

    protected AviOnApplication app() {
        return AviOnApplication_.getInstance();
    }

    /** Runs the main looper until the condition holds (background threads get their time too). */
    protected void waitFor(String what, Callable<Boolean> condition) {
        waitFor(what, 15000, () -> {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            destroyFinished();
        }, condition);
    }

    /** Takes the step (every 20 ms) until the condition holds, for up to that many milliseconds. */
    protected void waitFor(String what, long millis, Runnable step, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (System.currentTimeMillis() < end) {
                step.run();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError("while waiting for " + what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits across a few sync periods (15 s each). */
    public void waitLong(String what, Callable<Boolean> condition) {
        for (int i = 0; ; i++) {
            try {
                waitFor(what, condition);
                return;
            } catch (AssertionError e) {
                if (i == 2) throw e;
            }
        }
    }

    /**
     * The scans the app runs, as the phone's radio knows them: read again when the app starts or
     * stops one meanwhile (Robolectric's list of them is not safe across threads).
     */
    public static List<ScanCallback> scanCallbacks() {
        while (true) {
            try {
                return new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
            } catch (ConcurrentModificationException e) {
                // a scan started or stopped while it was read
            }
        }
    }

    /** Waits until the app's background tasks have ended (the answers of its requests applied). */
    protected void waitForTheBackgroundWork() {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) BackgroundExecutor.DEFAULT_EXECUTOR;
        waitFor("the end of the background work", () -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty());
    }

    /** Whether the screen is the one the user sees again, resumed. */
    protected static boolean resumed(Activity screen) {
        return ((LifecycleOwner) screen).getLifecycle().getCurrentState() == Lifecycle.State.RESUMED;
    }

    /** Lets queued main-thread work and short background work finish. */
    protected void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the activity the way the system would, to the resumed state, and keeps it, so that it
     * is destroyed once it finishes (while waiting), as on a phone. The screen it covers is paused
     * before it and stopped after it.
     */
    protected <A extends Activity> A launch(Class<A> type, Intent intent) {
        ActivityController<? extends Activity> covered = top();
        if (covered != null && !stopped.contains(covered)) {
            covered.pause();
        }
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        if (covered != null && stopped.add(covered)) {
            covered.stop();
        }
        settle();
        started.add(controller);
        destroyFinished(controller);
        return controller.get();
    }

    /**
     * Taps the view as a user does: fails while it is not shown. A list row that takes no tap of
     * its own is tapped as its list's item.
     */
    protected static void press(View view) {
        assertTrue("a hidden view pressed: " + view, view != null && view.isShown());
        if (!view.isClickable() && view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    /** Holds the view down as a user does (a long press): fails while it is not shown. */
    protected static void longPress(View view) {
        assertTrue("a hidden view pressed: " + view, view != null && view.isShown());
        view.performLongClick();
    }

    /** Chooses the item of the screen's menu, or its up button: fails while it is not shown. */
    protected static void pressMenu(Activity activity, int id) {
        if (id == android.R.id.home) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            assertTrue("no up button", bar != null && bar.isShowing() && (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            shadowOf(activity).clickMenuItem(id);
            return;
        }
        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem item = menu == null ? null : menu.findItem(id);
        assertTrue("a hidden menu item chosen: " + activity.getResources().getResourceEntryName(id), item != null && item.isVisible() && item.isEnabled());
        menu.performIdentifierAction(id, 0);
    }

    /**
     * Taps the row of the dashboard's drawer with this icon (the row's id) as a user does: opens
     * the drawer with the toolbar's menu button, scrolls to the row, taps it and lets the drawer
     * close. Robolectric draws no frames: each step scrolls the drawer as a frame would.
     */
    protected void openDrawerItem(DashboardActivity dashboard, int icon) {
        Toolbar toolbar = dashboard.findViewById(R.id.custom_toolbar);
        View menuButton = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton && ((ImageButton) toolbar.getChildAt(i)).getDrawable() == toolbar.getNavigationIcon()) {
                menuButton = toolbar.getChildAt(i);
            }
        }
        press(menuButton);
        DrawerLayout layout = dashboard.findViewById(R.id.drawer_layout);
        Runnable frame = () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            layout.computeScroll();
        };
        waitFor("the drawer open", 5000, frame, () -> layout.isDrawerOpen(GravityCompat.START));
        ListView drawer = dashboard.findViewById(R.id.list_menu);
        int row = 0;
        while (row < drawer.getCount() && drawer.getItemIdAtPosition(row) != icon) {
            row++;
        }
        assertTrue("no drawer row " + icon, row < drawer.getCount());
        drawer.setSelection(row);
        int position = row;
        waitFor("the drawer row " + icon, 5000, frame, () -> drawer.getFirstVisiblePosition() <= position && position <= drawer.getLastVisiblePosition());
        press(drawer.getChildAt(row - drawer.getFirstVisiblePosition()));
        waitFor("the drawer closed", 5000, frame, () -> !layout.isDrawerVisible(GravityCompat.START));
        settle();
    }

    /**
     * Registers a new account through the login screen, follows the link of the verification
     * mail on the server replacement and goes through the verification screen: returns the
     * dashboard it opens, with the services started as the app starts them.
     */
    protected DashboardActivity signUp(String email) {
        LoginRegisterActivity login = launch(LoginRegisterActivity_.class, new Intent(app(), LoginRegisterActivity_.class));
        press(login.findViewById(R.id.switch_mode));
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
        ((EditText) login.findViewById(R.id.register_first_name)).setText("Ann");
        ((EditText) login.findViewById(R.id.register_last_name)).setText("Lee");
        press(login.findViewById(R.id.register_button));
        Intent validation = waitForStart(ValidationActivity_.class);
        assertEquals(200, httpGet(servers.api().verificationLink(email)));
        press(launch(ValidationActivity_.class, validation).findViewById(R.id.validation_check));
        return launch(DashboardActivity_.class, waitForStart(DashboardActivity_.class));
    }

    protected static final String PASSWORD = "secret12";

    /** Waits until the app starts an activity of this class and returns its intent. */
    protected Intent waitForStart(Class<? extends Activity> type) {
        return waitForStart(type, this::waitFor);
    }

    /** The same, waiting the given way (one whose clock moves on, say). */
    protected Intent waitForStart(Class<? extends Activity> type, BiConsumer<String, Callable<Boolean>> waiting) {
        final Intent[] found = new Intent[1];
        waiting.accept("start of " + type.getSimpleName(), () -> {
            Intent next;
            while ((next = nextStartedActivity()) != null) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected static int httpGet(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            connection.disconnect();
            return code;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity the app asked the system to start, or null. */
    protected Intent nextStartedActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
