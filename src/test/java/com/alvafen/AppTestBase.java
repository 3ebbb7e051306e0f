package com.alvafen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.countdown.CountdownService_;
import com.calterex.csrmesh2.MeshService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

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

    @BeforeClass
    public static void startServers() throws Exception {
        AndroidKeyStoreProvider.install();
        servers = new ReplacementServers().start(0).pointAppHere();
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    /** The services the app started, as the system keeps them: one instance per class. */
    private final Map<String, Service> services = new HashMap<>();

    @Before
    public void resetMesh() {
        MeshNetwork.get().reset();
        MeshNetwork.switchBluetoothOn();
        // Robolectric neither creates started services nor hands bound ones over: do what the
        // system does for the two services the app binds.
        bindLikeTheSystem(CountdownService_.class);
        bindLikeTheSystem(MeshService.class);
    }

    private void bindLikeTheSystem(Class<? extends Service> type) {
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
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                runStartedServices();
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

    /** Starts the activity the way the system would, to the resumed state. */
    protected <A extends Activity> A launch(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller.get();
    }

    /** The next activity the app asked the system to start, or null. */
    protected Intent nextStartedActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
