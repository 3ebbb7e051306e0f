package com.alvafen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.provider.Settings;
import android.view.View;

import com.alvafen.app.LocationService.LocationService;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.changes.ChangesService;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.rating.AppDataCollector;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.persistence.FirmwareManager;
import com.alvafen.persistence.LocationsManager;
import com.alvafen.persistence.LocationsManager_;
import com.alvafen.persistence.ProductsManager;
import com.alvafen.persistence.RoomLocalNotificationsRepository_;
import com.alvafen.persistence.UserManager;
import com.alvafen.radar.RadarManager;
import com.alvafen.rest.RestAPI;
import com.google.common.base.Optional;
import com.rits.cloning.Cloner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.rest.spring.annotations.RestService;

/**
 * The signed-in user's session: the user, the current location (kept by {@link LocationsManager})
 * and the values the mesh messages need (sequence, source, TTL).
 */
@EBean(scope = EBean.Scope.Singleton)
public class AviOnSession {

    private static final String TAG = AviOnSession.class.getSimpleName();

    private static final String PREFERENCES = "avion_session";
    private static final String PREF_SEQUENCE = "mesh_sequence";
    private static final String PREF_SOURCE = "mesh_source";

    /** Mesh sequence numbers are 24 bits wide. */
    private static final long SEQUENCE_MASK = 0xFFFFFFL;
    /** Sequence numbers are stored every this many messages, and skipped ahead by it on restart. */
    private static final long SEQUENCE_SAVE_STEP = 64;
    /** Up to this many devices the network counts as small (the node bridge keeps scanning). */
    private static final int SMALL_NETWORK_MAX_DEVICES = 10;

    @App
    protected AviOnApplication application;

    @Bean
    protected LocationsManager locationsManager;

    @Bean
    protected RadarManager radarManager;

    @Bean
    protected LocationService locationService;

    @Bean
    protected PermissionsManager permissionsManager;

    @Bean
    protected FirmwareManager firmwareManager;

    @Bean
    protected AppDataCollector appDataCollector;

    @Bean
    protected AviOnNotificationsCenter aviOnNotificationsCenter;

    @Bean
    protected ProductsManager productsManager;

    @RestService
    protected RestAPI myRestClient;

    private static final AtomicLong sequence = new AtomicLong(-1);
    private static long source = -1;

    /**
     * A copy of the current location that several screens edit together until it is cleaned.
     */
    private Location dirtyLocationsCopy;

    public AviOnSession() {
    }

    @AfterInject
    public void afterInject() {
        AviOnLogger.i(TAG, "afterInject(), authenticated: " + isAuthenticated());
    }

    // -----------------------------------------------------------------------------------------
    // User and location
    // -----------------------------------------------------------------------------------------

    public boolean isAuthenticated() {
        return User.isAuthenticated();
    }

    public User getUser() {
        return User.getInstance();
    }

    private LocationsManager getLocationsManager() {
        if (locationsManager == null && AviOnApplication.getInstance() != null) {
            locationsManager = LocationsManager_.getInstance_(AviOnApplication.getInstance());
        }
        return locationsManager;
    }

    public Location getCurrentLocation() {
        LocationsManager manager = getLocationsManager();
        return manager != null ? manager.getCurrentLocation() : null;
    }

    public boolean isCurrentLocationAvailable() {
        return getCurrentLocation() != null;
    }

    /**
     * The session is ready once a signed-in user has a current location.
     */
    public boolean isReady() {
        return isAuthenticated() && getCurrentLocation() != null;
    }

    public void save() {
        LocationsManager manager = getLocationsManager();
        if (manager != null) {
            manager.save();
        }
        if (isAuthenticated()) {
            UserManager.saveCurrentUser();
        }
    }

    public List<OperableItem> getOperableItems() {
        Location location = getCurrentLocation();
        if (location == null) {
            return Collections.<OperableItem>emptyList();
        }
        return location.getOperableItems();
    }

    /**
     * Empties the stored locations, so that the next full fetch of changes rebuilds them.
     */
    public void resetLocations() {
        dirtyLocationsCopy = null;
        LocationsManager manager = getLocationsManager();
        if (manager != null) {
            manager.purge();
        }
    }

    /**
     * A deep copy of the current location, for a screen to edit without touching the session's
     * location until {@link #setLocation(Location)}.
     */
    public Location getLocationsCopy() {
        Location location = getCurrentLocation();
        return location != null ? copyOf(location) : null;
    }

    public Location getDirtyLocationsCopy() {
        if (dirtyLocationsCopy == null) {
            dirtyLocationsCopy = getLocationsCopy();
        }
        return dirtyLocationsCopy;
    }

    public void cleanDirtyLocationsCopy() {
        dirtyLocationsCopy = null;
    }

    /**
     * Makes the given (edited) location the current one and stores it. A null location changes
     * nothing.
     */
    public void setLocation(Location location) {
        if (location == null) {
            return;
        }
        LocationsManager manager = getLocationsManager();
        if (manager != null) {
            manager.updateLocation(location);
            manager.save();
        }
        dirtyLocationsCopy = null;
    }

    private Location copyOf(Location location) {
        Cloner cloner = new Cloner();
        // Shared services, the platform objects and the screens' rows observing items (reachable
        // from the model) are not copied.
        cloner.dontCloneInstanceOf(Context.class, View.class, EventManager.class, PermissionsManager.class,
                AviOnSession.class, AviOnApplication.class, Handler.class, Looper.class, Thread.class, Executor.class,
                com.alvafen.domain.ItemStateObserver.class);
        // The state observers are the live items' screens: a copy starts without any.
        cloner.registerFastCloner(SparseArray.class, (original, deepCloner, clones) -> new SparseArray<>());
        return cloner.deepClone(location);
    }

    // -----------------------------------------------------------------------------------------
    // Bridges and services
    // -----------------------------------------------------------------------------------------

    public BluetoothLeService getBluetoothLeService() {
        AviOnApplication app = application != null ? application : AviOnApplication.getInstance();
        return app != null ? app.getBLEService() : null;
    }

    public boolean isBLEServiceAvailable() {
        return getBluetoothLeService() != null;
    }

    public boolean hasRabOnline() {
        Location location = getCurrentLocation();
        return location != null && location.hasRabOnline();
    }

    /**
     * True when the location has bridge-capable hardware and every one of them is in DFU
     * (firmware update) mode.
     */
    public boolean isAllBridgesOnDFU() {
        Location location = getCurrentLocation();
        if (location == null) {
            return false;
        }
        boolean anyBridge = false;
        for (HardwareDescriptorable hardware : location.getAllHardwareDescriptorables()) {
            if (!hardware.canUseAsBridge()) {
                continue;
            }
            anyBridge = true;
            HardwareDescriptor descriptor = hardware.getHardwareDescriptor();
            if (descriptor == null || !descriptor.isOnDFUStatus()) {
                return false;
            }
        }
        return anyBridge;
    }

    public boolean isSmallNetwork() {
        Location location = getCurrentLocation();
        return location == null || location.getDevices().size() <= SMALL_NETWORK_MAX_DEVICES;
    }

    /**
     * The name of the location's device with the given MAC address, or an empty text.
     */
    public String getConnectedDeviceName(String macAddress) {
        Location location = getCurrentLocation();
        if (location == null || macAddress == null) {
            return "";
        }
        Optional<HardwareDescriptorable> hardware = location.getHardwareDescriptorable(macAddress);
        return hardware.isPresent() && hardware.get().getName() != null ? hardware.get().getName() : "";
    }

    // -----------------------------------------------------------------------------------------
    // Mesh message values
    // -----------------------------------------------------------------------------------------

    public int getTtl() {
        Location location = getCurrentLocation();
        return location != null ? location.getTtlValue() : Location.TTL_DEFAULT;
    }

    public void setTtl(int ttl) {
        Location location = getCurrentLocation();
        if (location != null) {
            location.setTtlValue(ttl);
        }
    }

    private static SharedPreferences preferences() {
        AviOnApplication app = AviOnApplication.getInstance();
        return app != null ? app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE) : null;
    }

    /**
     * The next mesh sequence number (24 bits, increasing). The value is stored now and then, and
     * a restart skips ahead of the stored value, so numbers are not reused.
     */
    public long getSequence() {
        synchronized (sequence) {
            SharedPreferences preferences = preferences();
            if (sequence.get() < 0) {
                long stored = preferences != null ? preferences.getLong(PREF_SEQUENCE, 0L) : 0L;
                sequence.set((stored + SEQUENCE_SAVE_STEP) & SEQUENCE_MASK);
                if (preferences != null) {
                    preferences.edit().putLong(PREF_SEQUENCE, sequence.get()).apply();
                }
            }
            long next = (sequence.get() + 1) & SEQUENCE_MASK;
            sequence.set(next);
            if (preferences != null && next % SEQUENCE_SAVE_STEP == 0) {
                preferences.edit().putLong(PREF_SEQUENCE, next).apply();
            }
            return next;
        }
    }

    /**
     * The mesh source id of this phone: a 15-bit value made once from the ANDROID_ID (kept above
     * the device id range by its top bit) and stored.
     */
    public long getSource() {
        synchronized (sequence) {
            if (source < 0) {
                SharedPreferences preferences = preferences();
                long stored = preferences != null ? preferences.getLong(PREF_SOURCE, -1L) : -1L;
                if (stored < 0) {
                    String androidId = null;
                    AviOnApplication app = AviOnApplication.getInstance();
                    if (app != null) {
                        androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
                    }
                    long hash = (androidId != null ? androidId.hashCode() : System.nanoTime()) & 0x3FFFL;
                    stored = 0x4000L | hash;
                    if (preferences != null) {
                        preferences.edit().putLong(PREF_SOURCE, stored).apply();
                    }
                }
                source = stored;
            }
            return source;
        }
    }

    // -----------------------------------------------------------------------------------------
    // Products and firmware
    // -----------------------------------------------------------------------------------------

    /**
     * Drops the cached product of every piece of hardware, so that the next read finds the
     * product in the (new) product list.
     */
    public void refreshItemProducts() {
        Location location = getCurrentLocation();
        if (location == null) {
            return;
        }
        for (HardwareDescriptorable hardware : location.getAllHardwareDescriptorables()) {
            if (hardware.getHardwareDescriptor() != null) {
                hardware.getHardwareDescriptor().productOutdated();
            }
        }
    }

    /**
     * Records that the item now runs the given firmware (in its microcontroller's slot), then saves.
     */
    public void forceUpdateToFirmware(Item item, Firmware firmware) {
        if (!(item instanceof HardwareDescriptorable) || firmware == null) {
            return;
        }
        HardwareDescriptor descriptor = ((HardwareDescriptorable) item).getHardwareDescriptor();
        if (descriptor == null) {
            return;
        }
        recordFirmware((HardwareDescriptorable) item, firmware.getVersion(), firmware.getMicrocontrollerId());
        AviOnLogger.i(TAG, "forceUpdateToFirmware " + item.getAviId() + ": " + firmware.getVersion());
        save();
    }

    /**
     * Records the version a microcontroller of the item runs; one the app did not have yet is
     * pushed to the server.
     */
    public void recordFirmware(HardwareDescriptorable item, String version, int microcontroller) {
        HardwareDescriptor descriptor = item.getHardwareDescriptor();
        String[] known = descriptor.getFirmwares();
        descriptor.addFirmware(version, microcontroller);
        AviOnApplication app = application != null ? application : AviOnApplication.getInstance();
        if (!Arrays.equals(known, descriptor.getFirmwares()) && app != null && app.getChangesService() != null) {
            app.getChangesService().itemVersionUpdated(item);
        }
    }

    // -----------------------------------------------------------------------------------------
    // Push messages and logout
    // -----------------------------------------------------------------------------------------

    /**
     * A push message tells that the account changed on the server: the changes are pulled.
     * Runs in the background, 2 s after the call.
     */
    @Background(delay = 2000)
    public void getPushNotificationMessage() {
        AviOnApplication app = AviOnApplication.getInstance();
        if (isAuthenticated() && app != null) {
            ChangesService changesService = app.getChangesService();
            if (changesService != null) {
                changesService.startSync();
            }
        }
    }

    /**
     * Drops everything the signed-in user left on this phone: the user, the locations and the
     * local notifications. With {@code keepAppData} false the rating data is cleared too.
     * Works on a plain {@code new AviOnSession()} too (the login screen uses one before it
     * signs in).
     */
    public void logoutLocal(boolean keepAppData) {
        AviOnLogger.i(TAG, "logoutLocal(keepAppData: " + keepAppData + ")");
        AviOnApplication app = AviOnApplication.getInstance();
        if (app != null && app.getChangesService() != null) {
            try {
                app.getChangesService().stopSync();
            } catch (Exception e) {
                AviOnLogger.e(TAG, "stopSync failed: " + e.getMessage());
            }
        }
        dirtyLocationsCopy = null;
        LocationsManager manager = getLocationsManager();
        if (manager != null) {
            manager.purge();
        }
        if (app != null) {
            final Context context = app;
            Runnable removeNotifications = () -> {
                try {
                    RoomLocalNotificationsRepository_.getInstance_(context).removeAll();
                } catch (Exception e) {
                    AviOnLogger.e(TAG, "Could not remove the local notifications: " + e.getMessage());
                }
            };
            // The database is not used on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(removeNotifications, "logout-notifications").start();
            } else {
                removeNotifications.run();
            }
            if (!keepAppData && app.getAppDataCollector() != null) {
                app.getAppDataCollector().clearData(true);
            }
        }
        UserManager.forgetCurrentUser();
        User.setCurrentUser(null);
    }

    /**
     * Logs out because the server no longer accepts the session.
     */
    public void forceLogout() {
        AviOnLogger.i(TAG, "forceLogout()");
        logoutLocal(true);
    }
}
