/*
 * Keeps the app's local model in step with the cloud as an Android service. A Timer fires every 15
 * seconds, and each tick runs updateChanges, which does one of three things: upgrades the stored
 * database version, sends queued local changes, or pulls remote changes. The same tick then
 * uploads analytics and log data. Most edit operations (schedules, countdowns, notifications, TTL,
 * location purges) build a PushChanges request, send it through the ChangesExecutor, apply the
 * response to the model and notify listeners, routing any exception to the executor's error
 * handler. Work runs on AndroidAnnotations background threads; tasks tagged CANCELABLE are
 * cancelled together by stopSyncAndAbort. A full fetch goes through
 * getProductsAndChangesFromServer, while startSync or forceStart begins the periodic loop.
 */
package com.alvafen.app.changes;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.response.dimming.RemoteResponseListener;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.logger.FileLoggerExecutor_;
import com.alvafen.app.login.ServerIssues;
import com.alvafen.app.rating.AppRatingCoordinator;
import com.alvafen.bus.UpdatedModelEvent;
import com.alvafen.domain.AviOnLocalNotification;
import com.alvafen.domain.Controller;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.Device;
import com.alvafen.domain.Entity;
import com.alvafen.domain.Group;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Rab;
import com.alvafen.domain.User;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.event.EventManager;
import com.alvafen.persistence.FirmwareManager_;
import com.alvafen.persistence.LocationsManager;
import com.alvafen.persistence.PersistenceUtils;
import com.alvafen.persistence.ProductsManager;
import com.alvafen.persistence.UserManager;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.rest.CreateSessionResponse;
import com.alvafen.rest.CreateUserResponse;
import com.alvafen.rest.LocationsChangeResponse;
import com.alvafen.rest.PushChanges;
import com.alvafen.rest.PushChanges.ChangesAction;
import com.alvafen.rest.PushChangesResponse;
import com.alvafen.utilities.misc.ThreadUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.api.BackgroundExecutor;

@EService
public class ChangesService extends Service {
    
    private static final String TAG = ChangesService.class.getSimpleName();
    /**
     * Action string of the local broadcast sent by notifyUserUpdated; prefixing with TAG keeps it
     * distinct from other apps' actions.
     */
    public static final String USER_UPDATED = TAG + "USER_UPDATED";
    /**
     * Action string broadcast by sessionUpdated once the user has been saved after an initial
     * sync.
     */
    public static final String SESSION_UPDATED = TAG + "SESSION_UPDATED";
    /**
     * Period in milliseconds between timer ticks, and also the first-tick delay when startSync
     * does not run immediately.
     */
    public static final int CHANGES_REFRESH_TIME = 15000;
    /**
     * Zero-millisecond first-tick delay used when startSync is asked to run immediately and the
     * database is already current.
     */
    private static final int CHANGES_INIT_TIME = 0;
    /**
     * Caps the total number of attempts, not extra retries: with a limit of 3, the counter goes 0,
     * 1, 2 across three calls and the third failure returns.
     */
    private static final int MAX_API_CALL_RETRIES = 3;
    public static final String CANCELABLE = "CANCELABLE";
    
    @Bean
    public ChangesExecutor changesExecutor;
    @Bean
    protected LocationsManager locationsManager;
    @Bean
    protected ProductsManager productsManager;
    @Bean
    protected AviOnSession session;
    @Bean
    protected PermissionsManager permissionsManager;
    @Bean
    protected RemoteResponseListener listener;
    @Bean
    protected AppRatingCoordinator appRatingCoordinator;
    
    /**
     * Boxed flag that gates startSync(boolean). It stays null until onStartCommand, forceStart or
     * forceStop assigns it, and it must be assigned before that check unboxes it.
     */
    private Boolean available;
    /**
     * Non-null only while periodic sync is scheduled; startSync refuses to create a second timer
     * while this is set.
     */
    private Timer changesTimer;
    private final IBinder mBinder = new LocalBinder();
    
    /**
     * Used to post UpdatedModelEvent after a successful database-version upgrade.
     */
    private EventManager eventManager = new EventManager();
    
    /**
     * Attempt counters for the two retry loops; getProductsAndChangesFromServer resets both to
     * zero before each full fetch.
     */
    public int getProductsRetryCount = 0;
    public int getAllChangesRetryCount = 0;
    
    /**
     * One-shot receiver, registered after an initial sync, that waits for UserManager.USER_SAVED
     * and then announces SESSION_UPDATED.
     */
    private BroadcastReceiver userSavedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters itself before broadcasting, so each registration produces exactly one
            // SESSION_UPDATED.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this);
            sessionUpdated();
        }
    };
    
    
    /**
     * Marks the service as available and registers it on the application.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Enables startSync(boolean); without this, startSync would find the flag unset.
        available = true;
        AviOnLogger.i(TAG, "onStartCommand: set ChangesService on app.");
        // Publishes this instance on the application object so other components can reach the
        // service without binding.
        AviOnApplication.getInstance().setChangesService(this);
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns a binder giving access to the {@link ChangesService} public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Always returns the same LocalBinder, whose getService hands callers this instance
        // directly.
        return mBinder;
    }
    
    /**
     * This method gets all the changes from the Cloud for the specified user, retrying on
     * recoverable errors.
     *
     * @return the result of the last attempt.
     */
    private ServerIssues getAllChangesFromCloud() {
        // The counter is nonzero only on a recursive retry, which waits 500 ms first; a first call
        // proceeds without delay.
        if (getAllChangesRetryCount > 0) {
            ThreadUtils.sleepInMillis(500);
            AviOnLogger.d(TAG, "getAllChangesFromCloud retry: " + getAllChangesRetryCount);
        } else {
            AviOnLogger.d(TAG, "getAllChangesFromCloud first call");
        }
        
        // Requests a full change set as an initial sync; the result decides below whether to try
        // again.
        ServerIssues result = changesExecutor.getAllChanges(true);
        // Only these four issues are treated as transient. Any other result, including NONE, is
        // returned unchanged on the first attempt.
        if (result == ServerIssues.GENERIC_ERROR || result == ServerIssues.CHANGES_ERROR || result == ServerIssues.NO_RESPONDING
                || result == ServerIssues.TOO_MANY_REQUEST) {
            getAllChangesRetryCount++;
            // Example: failures on attempts one and two raise the counter to 1 and then 2 and
            // recurse; the third failure raises it to 3, fails this test and falls through to
            // return that error.
            if (getAllChangesRetryCount < MAX_API_CALL_RETRIES) {
                if (result == ServerIssues.CHANGES_ERROR) {
                    // On CHANGES_ERROR the executor regenerates its change data before the retry,
                    // so the next request is not built from the same state that failed.
                    changesExecutor.regenerateChanges();
                }
                return getAllChangesFromCloud();
            }
        }
        
        return result;
    }
    
    private ServerIssues getProductsFromCloud() {
        // Guards only the delay and the log; if the counter is already at the limit, the call
        // below still runs once without waiting.
        if (getProductsRetryCount < MAX_API_CALL_RETRIES) {
            if (getProductsRetryCount > 0) {
                ThreadUtils.sleepInMillis(500);
                AviOnLogger.d(TAG, "getProductsFromCloud retry: " + getProductsRetryCount);
            } else {
                AviOnLogger.d(TAG, "getProductsFromCloud first call");
            }
        }
        
        ServerIssues result = productsManager.updateProductsFromServer();
        // Unlike the changes retry, UNAUTHORIZED is retried here, and TOO_MANY_REQUEST is not.
        if (result == ServerIssues.GENERIC_ERROR || result == ServerIssues.PRODUCTS_ERROR || result == ServerIssues.NO_RESPONDING
                || result == ServerIssues.UNAUTHORIZED) {
            getProductsRetryCount++;
            // Same bound as the changes loop: at most three attempts per reset, with 500 ms
            // between attempts.
            if (getProductsRetryCount < MAX_API_CALL_RETRIES) {
                return getProductsFromCloud();
            }
        }
        
        return result;
    }
    
    /**
     * Broadcasts locally that the session has been updated.
     */
    private void sessionUpdated() {
        Intent intent = new Intent(SESSION_UPDATED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    private User getCurrentUser() {
        return User.getInstance();
    }
    
    private void updateDBVersion() {
        Log.d(TAG, "Model needs update!");
        try {
            // Read before credentials are refreshed and changes are pulled, so it reflects the
            // user's state from before the upgrade.
            boolean changesCreations = getCurrentUser().needUpdate();
            changesExecutor.updateCredentials();
            
            // One attempt with no retry loop; any result other than NONE ends the upgrade.
            ServerIssues allChanges = getAllChanges(true);
            if (allChanges == ServerIssues.NONE) {
                Log.d(TAG, "AllChanges obtained");
                
                // Stamping the current schema version makes hasDBUpdated true, so later ticks of
                // updateChanges stop routing here.
                getCurrentUser().setDatabaseVersion(PersistenceUtils.getDBVersion());
                if (changesCreations) {
                    // Only when the user flagged needUpdate, existing change data is moved onto
                    // the current location.
                    getCurrentUser().getChanges().moveToLocation(locationsManager.getCurrentLocation());
                }
                eventManager.post(new UpdatedModelEvent());
            } else {
                Log.d(TAG, "AllChanges failed");
                // Clearing the current user on failure means the next tick does not retry the
                // upgrade with the same user.
                User.setCurrentUser(null);
            }
        } catch (Exception e) {
            Log.d(TAG, "AllChanges failed");
            e.printStackTrace();
            // Exceptions get the same user reset as a failed result, after the executor's handler
            // has processed them.
            changesExecutor.restExceptionHandler(e, ChangesAction.UPDATE, null, null);
            User.setCurrentUser(null);
        }
    }
    
    
    /* rest calls */
    
    @Background(id = CANCELABLE)
    public void associateScheduleToItems(Schedule schedule, Set<OperableItem> toAdd, Set<OperableItem> toRemove) {
        // Builds one combined request from per-item changes; the schedule argument is used only
        // for the notification and the error handler.
        PushChanges pushScheduleChanges = new PushChanges();
        List<PushChanges.Change> changesList = Lists.newArrayList();
        
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            // Each item's associateSchedules call gets empty new and old schedule sets and
            // applyToAll false, and its changes are appended to the shared list.
            for (OperableItem item : toAdd) {
                PushChanges add = PushChanges.associateSchedules(item, isMeshActive, Sets.<OperableItem>newHashSet(), Sets.<OperableItem>newHashSet(), false, session.getCurrentLocation());
                changesList.addAll(add.getChanges());
            }
            
            for (OperableItem item : toRemove) {
                PushChanges remove = PushChanges.associateSchedules(item, isMeshActive, Sets.<OperableItem>newHashSet(), Sets.<OperableItem>newHashSet(), false, session.getCurrentLocation());
                changesList.addAll(remove.getChanges());
            }
            
            pushScheduleChanges.setChanges(changesList);
            // Push, apply and notify run in order, so listeners see the model only after the
            // server response has been merged into it.
            PushChangesResponse response = changesExecutor.pushChanges(pushScheduleChanges);
            changesExecutor.updateModel(response);
            changesExecutor.notifyModelUpdated(ChangesAction.UPDATE, schedule);
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, ChangesAction.UPDATE, schedule, pushScheduleChanges);
        }
    }
    
    @Background(id = CANCELABLE)
    public void associateSchedules(OperableItem operableItem, Set<OperableItem> newSchedules, Set<OperableItem> oldSchedules, boolean applyToAll) {
        // Declared outside the try so the error handler receives whatever request was built, or
        // null if building it threw.
        PushChanges pushChanges = null;
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            // Mesh state is read first and passed to the builder, so the request matches the
            // Bluetooth state at the moment of the call.
            pushChanges = PushChanges.associateSchedules(operableItem, isMeshActive, newSchedules, oldSchedules, applyToAll, session.getCurrentLocation());
            PushChangesResponse response = changesExecutor.pushChanges(pushChanges);
            changesExecutor.updateModel(response);
            changesExecutor.notifyModelUpdated(ChangesAction.UPDATE, operableItem);
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, ChangesAction.UPDATE, operableItem, pushChanges);
        }
    }
    
    @Background
    public void candlelight(OperableItem item, List<Integer> candlelightParams) {
        // Not tagged CANCELABLE, so stopSyncAndAbort does not cancel this call; the same holds for
        // the other plain @Background device commands.
        changesExecutor.candlelight(item, candlelightParams);
    }
    
    @Background
    public void colorOperableItem(OperableItem item, String hex, List<Integer> hsl) {
        changesExecutor.colorOperableItem(item, hex, hsl);
    }
    
    @Background(id = CANCELABLE)
    public void countdownCreate(OperableItem item) {
        PushChanges countdown = null;
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            countdown = PushChanges.createCountdownChanges(item, isMeshActive);
            PushChangesResponse response = changesExecutor.pushChanges(countdown);
            // Logs the item's countdown values after the push but before updateModel applies the
            // response.
            AviOnLogger.d(TAG, "updateCountdown countdownCreate -> stimer: " + item.getCountdown().getStimer() + " | remaining: " + item.getCountdown().getRemaining());
            changesExecutor.updateModel(response);
            changesExecutor.notifyModelUpdated(ChangesAction.UPDATE, item);
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, ChangesAction.UPDATE, item, countdown);
        }
    }
    
    @Background(id = CANCELABLE)
    public void countdownDelete(OperableItem item) {
        PushChanges countdown = null;
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            countdown = PushChanges.deleteCountdownChanges(item, isMeshActive);
            PushChangesResponse response = changesExecutor.pushChanges(countdown);
            changesExecutor.updateModel(response);
            changesExecutor.notifyModelUpdated(ChangesAction.UPDATE, item);
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, ChangesAction.UPDATE, item, countdown);
        }
    }
    
    @Background
    public void dimOperableItem(OperableItem item, int value) {
        changesExecutor.dimOperableItem(item, value);
    }
    
    /**
     * Runs in the background after an initial sync; only items whose picture is not yet downloaded
     * get their thumbnail saved.
     */
    @Background
    protected void downloadPictures() {
        for (OperableItem o : session.getOperableItems()) {
            if (!o.isPictureDownloaded()) {
                changesExecutor.saveThumbnail(o.getPictureURL());
            }
        }
    }
    
    /**
     * Makes the service available even if onStartCommand never ran, then schedules sync through
     * the background startSync.
     */
    public void forceStart() {
        available = true;
        startSync();
    }
    
    /**
     * Synchronized with startSync(boolean), so a stop cannot interleave with a timer being
     * created.
     */
    public synchronized void forceStop() {
        available = false;
        stopSync();
    }
    
    /**
     * This method gets all the changes from the Cloud for the specified user.
     *
     * @param isInitialSync passed through to the executor's request.
     */
    public ServerIssues getAllChanges(boolean isInitialSync) {
        // Direct passthrough with no retry, unlike getAllChangesFromCloud.
        return changesExecutor.getAllChanges(isInitialSync);
    }
    
    @Background(id = CANCELABLE)
    public void getChanges() {
        // Unauthenticated sessions skip both the image upload and the pull.
        if (session.isAuthenticated()) {
            // Device images are sent before pulling; this call is outside the try, so its
            // exceptions are not routed to the handler here.
            changesExecutor.sendDevicesImages();
            try {
                LocationsChangeResponse pulledChanges = changesExecutor.pullChanges();
                // Pulled location changes are merged into the local model; any exception is logged
                // and handed to the executor's handler.
                changesExecutor.updateModel(pulledChanges);
            } catch (Exception e) {
                Log.d(TAG, "getChanges ::: restExceptionHandler: " + e.toString());
                changesExecutor.restExceptionHandler(e, ChangesAction.UPDATE, null, null);
            }
        }
    }
    
    public ControllerConfiguration.Type getControllerConfigurationType(int configuration, int mode) {
        return changesExecutor.getControllerConfigurationType(configuration, mode);
    }
    
    public ServerIssues getProductsAndChangesFromServer(User user, boolean isInitialSync) {
        // Stops the timer and cancels queued and running CANCELABLE tasks, so no periodic sync or
        // pending edit runs during the full fetch.
        stopSyncAndAbort();
        getProductsRetryCount = 0;
        getAllChangesRetryCount = 0;
        // Fetches rating info; its result is not used here.
        appRatingCoordinator.getRatingInfo();
        // Products must succeed before changes are requested; the first non-NONE product result is
        // returned as is.
        ServerIssues result = getProductsFromCloud();
        if (result != ServerIssues.NONE) {
            return result;
        } else {
            result = getAllChangesFromCloud();
            if (result == ServerIssues.NONE) {
                // Only after both fetches succeed is the user stamped with the schema version,
                // made current and saved.
                user.setDatabaseVersion(PersistenceUtils.getDBVersion());
                User.setCurrentUser(user);
                UserManager.saveCurrentUser();
                // On an initial sync, the receiver is registered to announce SESSION_UPDATED once
                // the user-saved broadcast arrives, then firmware is checked and missing pictures
                // are downloaded.
                if (isInitialSync) {
                    LocalBroadcastManager.getInstance(this).registerReceiver(userSavedReceiver, new IntentFilter(UserManager.USER_SAVED));
                    FirmwareManager_.getInstance_(this).checkFirmware();
                    downloadPictures();
                }
                // Periodic sync is not restarted here; callers must call startSync or forceStart
                // afterwards.
                return ServerIssues.NONE;
            } else {
                return result;
            }
        }
    }
    
    @Background
    public void itemCreated(Item item) {
        changesExecutor.pushItemChange(item, ChangesAction.CREATE);
    }
    
    @Background
    public void itemDeleted(Item item) {
        changesExecutor.pushItemChange(item, ChangesAction.DELETE);
    }
    
    @Background
    public void itemUpdated(Item item) {
        // Pushes an update only when the current location still contains an item with this id;
        // otherwise the change is dropped and an error is logged.
        if (session.getCurrentLocation().findItem(item.getAviId()).isPresent()) {
            changesExecutor.pushItemChange(item, ChangesAction.UPDATE);
        } else {
            AviOnLogger.e(TAG, "itemUpdated: item was not present anymore");
        }
    }
    
    @Background
    public void itemVersionUpdated(HardwareDescriptorable hardwareDescriptorable) {
        changesExecutor.pushItemVersionChange(hardwareDescriptorable);
    }
    
    @Background
    public void locationUpdated(Location location) {
        changesExecutor.pushLocationChange(location, ChangesAction.UPDATE);
    }
    
    /**
     * Not tagged CANCELABLE, so stopSyncAndAbort lets a running migration push finish.
     */
    @Background
    public void migrateScheduleLocationUpdateChange(Location location) {
        PushChanges changes = null;
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            changes = PushChanges.migrateScheduleLocationUpdateChange(location, isMeshActive);
            PushChangesResponse response = changesExecutor.pushChanges(changes);
            changesExecutor.updateModel(response);
            changesExecutor.notifyModelUpdated(ChangesAction.UPDATE, location);
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, ChangesAction.UPDATE, location, changes);
        }
    }
    
    // LocalNotification
    @Background(id = CANCELABLE)
    public void notificationCreate(AviOnLocalNotification notification) {
        PushChanges changes = null;
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            changes = PushChanges.createLocalNotificationChanges(notification, isMeshActive);
            PushChangesResponse response = changesExecutor.pushChanges(changes);
            changesExecutor.updateModel(response);
            // Listeners are notified with the notification's id instead of the object itself.
            changesExecutor.notifyModelUpdated(ChangesAction.CREATE, notification.getAviId());
        } catch (Exception e) {
            // The error handler expects an Entity, so an empty anonymous subclass carries just the
            // notification's id.
            changesExecutor.restExceptionHandler(e, ChangesAction.CREATE, new Entity(notification.getAviId()) {
            }, changes);
        }
    }
    
    @Background(id = CANCELABLE)
    public void notificationDelete(AviOnLocalNotification notification) {
        PushChanges changes = null;
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            changes = PushChanges.deleteLocalNotificationChanges(notification, isMeshActive);
            PushChangesResponse response = changesExecutor.pushChanges(changes);
            changesExecutor.updateModel(response);
            changesExecutor.notifyModelUpdated(ChangesAction.DELETE, notification.getAviId());
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, ChangesAction.DELETE, new Entity(notification.getAviId()) {
            }, changes);
        }
    }
    
    @Background(id = CANCELABLE)
    public void notificationUpdate(AviOnLocalNotification notification) {
        PushChanges changes = null;
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            changes = PushChanges.updateLocalNotificationChanges(notification, isMeshActive);
            PushChangesResponse response = changesExecutor.pushChanges(changes);
            changesExecutor.updateModel(response);
            changesExecutor.notifyModelUpdated(ChangesAction.UPDATE, notification.getAviId());
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, ChangesAction.UPDATE, new Entity(notification.getAviId()) {
            }, changes);
        }
    }
    
    // Notify User Updated
    public void notifyUserUpdated() {
        // Local-only broadcast; receivers must register for USER_UPDATED through
        // LocalBroadcastManager.
        Intent intent = new Intent(USER_UPDATED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    @Background
    public void powerOperableItem(OperableItem item, boolean isOn) {
        changesExecutor.powerOperableItem(item, isOn);
    }
    
    @Background(id = CANCELABLE)
    public void purgeLocation(Location location) {
        ChangesAction action = ChangesAction.DELETE;
        // Read outside the try, so an exception here is not routed to the error handler.
        boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
        PushChanges changes = null, itemChanges = null;
        for (Item item : location.getItems()) {
            itemChanges = null;
            // The switch has no default, so items with any other type tag add nothing to the
            // purge.
            switch (item.getTypeTag()) {
                case DEVICE:
                    itemChanges = PushChanges.createPushChanges(action, (Device)item, isMeshActive);
                    break;
                case GROUP:
                    itemChanges = PushChanges.createPushChanges(action, (Group)item, isMeshActive);
                    break;
                case CONTROLLER:
                    itemChanges = PushChanges.createPushChanges(action, (Controller)item, isMeshActive);
                    break;
                case RAB:
                    itemChanges = PushChanges.createPushChanges(action, (Rab)item, isMeshActive);
                    break;
            }
            if (itemChanges != null) {
                // The first non-null item request becomes the accumulator, and later ones are
                // merged into it with updateChanges. If no item qualifies, changes stays null and
                // is passed on as is.
                if (changes == null) {
                    changes = itemChanges;
                } else {
                    changes.updateChanges(itemChanges);
                }
            }
        }
        
        try {
            PushChangesResponse response = changesExecutor.pushChanges(changes);
            changesExecutor.updateModel(response);
            changesExecutor.notifyModelUpdated(action, location);
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, action, location, changes);
        }
        
        AviOnLogger.i(TAG, "changes " + changes);
        
    }
    
    @Background
    public void sceneChangeAction(OperableItem item, BluetoothLeService.SceneAction action) {
        // Mesh state is read here and passed along, unlike the other device commands, which leave
        // it to the executor.
        boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
        changesExecutor.sceneChangeAction(item, action, isMeshActive);
    }
    
    @Background(id = CANCELABLE)
    public void scheduleCreate(Schedule item) {
        PushChanges changes = null;
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            changes = PushChanges.createScheduleChanges(item, isMeshActive);
            PushChangesResponse response = changesExecutor.pushChanges(changes);
            changesExecutor.updateModel(response);
            changesExecutor.notifyModelUpdated(ChangesAction.CREATE, item);
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, ChangesAction.CREATE, item, changes);
        }
    }
    
    @Background(id = CANCELABLE)
    public void scheduleDelete(Schedule item, Location location) {
        PushChanges changes = null;
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            // Deletion needs the owning location as well as the schedule to build its request.
            changes = PushChanges.deleteScheduleChanges(item, location, isMeshActive);
            PushChangesResponse response = changesExecutor.pushChanges(changes);
            changesExecutor.updateModel(response);
            changesExecutor.notifyModelUpdated(ChangesAction.DELETE, item);
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, ChangesAction.DELETE, item, changes);
        }
    }
    
    @Background(id = CANCELABLE)
    public void scheduleUpdate(Schedule item) {
        PushChanges changes = null;
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            changes = PushChanges.updateScheduleChanges(item, isMeshActive);
            PushChangesResponse response = changesExecutor.pushChanges(changes);
            changesExecutor.updateModel(response);
            changesExecutor.notifyModelUpdated(ChangesAction.UPDATE, item);
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, ChangesAction.UPDATE, item, changes);
        }
    }
    
    /**
     * This method will upload the data logged by the runtime logger class @AviOnLogger.
     */
    @Background(id = CANCELABLE)
    public void sendLogData() {
        // First we check if the @User has authorized log collection, and if remote logging is
        // available.
        if (session.isAuthenticated() && getCurrentUser().getCredentials().isLoggingActive() && permissionsManager.isRemoteLoggingAvailable()) {
            FileLoggerExecutor_.getInstance_(this).uploadData();
        }
    }
    
    /**
     * This method will upload the data collected by the @TrackEvent methods for analytics via Radar.
     * The data uploaded in this method does not need user approval in order to upload.
     */
    @Background(id = CANCELABLE)
    public void sendRadarData() {
        // Unlike sendLogData, this upload depends only on authentication.
        if (session.isAuthenticated()) {
            TrackEventExecutor_.getInstance_(this).uploadData();
        }
    }
    
    /**
     * Initialize the timer that will be used for refreshing the data.
     */
    @Background
    public void startSync() {
        // Runs on a background thread, so any immediate product refresh in startSync(boolean)
        // stays off the caller's thread.
        startSync(true);
    }
    
    public void stopSync() {
        // A no-op when no timer exists, so repeated calls are harmless.
        if (changesTimer != null) {
            AviOnLogger.i(TAG, "stopSync");
            // Stops the listener started alongside the timer, keeping both lifecycles paired.
            listener.stop();
            changesTimer.cancel();
            // After cancel, purge drops the cancelled task from the queue; nulling the timer lets
            // startSync create a fresh one.
            changesTimer.purge();
            changesTimer = null;
        }
    }
    
    public void stopSyncAndAbort() {
        stopSync();
        // The true argument also interrupts CANCELABLE tasks that are already running, not only
        // queued ones.
        BackgroundExecutor.cancelAll(CANCELABLE, true);
    }
    
    public void stopSyncAndUnlock() {
        stopSync();
        // Stops the timer and then releases any lock the executor holds, without cancelling
        // background tasks.
        changesExecutor.unlockIfNeeded();
    }
    
    @Background(id = CANCELABLE)
    public void updateChanges() {
        // Each tick does exactly one of three actions, in priority order: upgrade the database
        // version, flush pending local changes, or pull remote changes. Remote pulls therefore
        // wait until the local queue is empty.
        if (session.isAuthenticated()) {
            if (!getCurrentUser().hasDBUpdated()) {
                updateDBVersion();
            } else if (getCurrentUser().getChanges().hasPendingChanges()) {
                changesExecutor.sendPendingChanges();
            } else {
                getChanges();
            }
        }
    }
    
    @Background
    public void updateFavorites(List<OperableItem> favorites) {
        PushChanges changes = null;
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            changes = PushChanges.updateFavorites(favorites, isMeshActive);
            // The response is neither applied to the model nor announced to listeners, unlike the
            // other push methods.
            changesExecutor.pushChanges(changes);
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, ChangesAction.UPDATE, null, changes);
        }
    }
    
    public User updateModel(CreateSessionResponse auth, String email) {
        // Reuses the session's user object and overwrites its email, last-update time and
        // credentials from the login response.
        User user = session.getUser();
        user.setEmail(email);
        AviOnLogger.i(TAG, "CreateSessionResponse updated_at: " + auth.getLastUpdate());
        user.setLastUpdate(auth.getLastUpdate());
        
        CreateSessionResponse.Credentials credentials = auth.getCredentials();
        changesExecutor.updateCredentials(credentials, user);
        
        user.setDatabaseVersion(PersistenceUtils.getDBVersion());
        // Makes the user current but does not save it; saving happens in
        // getProductsAndChangesFromServer.
        User.setCurrentUser(user);
        
        return user;
    }
    
    @Background(id = CANCELABLE)
    public void updateTTL(int TTL) {
        PushChanges changes = null;
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            // The TTL change is scoped to the current location's id, and listeners are notified
            // with a null entity.
            changes = PushChanges.updateTTLChanges(TTL, session.getCurrentLocation().getAviId(), isMeshActive);
            PushChangesResponse response = changesExecutor.pushChanges(changes);
            changesExecutor.updateModel(response);
            changesExecutor.notifyModelUpdated(ChangesAction.UPDATE, null);
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, ChangesAction.UPDATE, null, changes);
        }
    }
    
    public User updateModel(CreateUserResponse createUser, String email) {
        if (createUser.getUser() != null) {
            AviOnLogger.i(TAG, "NEW USER CREATED ID: " + createUser.getUser().getId());
        }
        // Starts from a brand-new user rather than the session's, then fills it from the sign-up
        // response in the same order as the login variant.
        User user = User.getNewUser();
        user.setEmail(email);
        AviOnLogger.i(TAG, "CreateUserResponse updated_at: " + createUser.getLastUpdate());
        user.setLastUpdate(createUser.getLastUpdate());
        
        changesExecutor.updateCredentials(createUser.getCredentials(), user);
        
        user.setDatabaseVersion(PersistenceUtils.getDBVersion());
        User.setCurrentUser(user);
        
        return user;
    }
    
    /**
     * Helper method to start the synchronization timer and to start the timer task
     *
     * @param initialize tells whether or not to schedule the timer to execute immediately after
     *                   creating the task.
     */
    public synchronized void startSync(boolean initialize) {
        AviOnLogger.i(TAG, "immediately: " + initialize);
        // Runs only when the service is available and no timer exists, so repeated calls never
        // stack timers.
        if (available && changesTimer == null) {
            Log.d(TAG, "available true & changesmyRestClientTimer null");
            stopSync();
            int time = CHANGES_REFRESH_TIME;
            // No need to wait for the initialization of the timer if the DB is up to date.
            // We are going to check for changes
            if (initialize && getCurrentUser().hasDBUpdated()) {
                time = CHANGES_INIT_TIME;
                // Products are refreshed synchronously before the immediate first tick, and the
                // result is not checked.
                productsManager.updateProductsFromServer();
            }
            
            ChangesService.ChangesTimerTask task = new ChangesService.ChangesTimerTask();
            changesTimer = new Timer();
            
            // Timer.schedule with a period runs with fixed delay on the timer's own thread, so a
            // slow tick pushes later ticks back.
            changesTimer.schedule(task, time, CHANGES_REFRESH_TIME);
            // Started together with the timer and stopped together with it in stopSync.
            listener.start();
            AviOnLogger.i(TAG, "Scheduled for start in " + time + "ms every " + CHANGES_REFRESH_TIME + "ms");
        }
    }
    
    /**
     * Binder giving clients access to this service.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the outer instance, so a bound client calls the service's methods directly in
         * the same process.
         */
        public ChangesService getService() {
            return ChangesService.this;
        }
    }
    
    /**
     * This is the main TimerTask that will execute its run method every @CHANGES_REFRESH_TIME. In this,
     * again, there will be some basic checks according to the @User's status.
     */
    private class ChangesTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer thread; model sync goes first, then the analytics upload, then the
            // log upload, each gated by its own checks.
            updateChanges();
            sendRadarData();
            sendLogData();
        }
    }
    
}
