/*
 * Drives the removal of a claimed hardware item. It waits for an unclaim request, confirms the
 * item is reachable over BLE, sends the unclaim message and checks that the item has left. It then
 * deletes the item on the server and strips it from the local model. init must run first to set
 * the item, listener and BLE service, and registerReceivers subscribes the broadcast receivers and
 * event handlers that move the process forward. Progress lives in shared boolean flags that
 * resetProcess clears, while a Timer, a Handler timeout and removeTimeout bound each waiting step,
 * and results reach the caller through the UnclaimInterface listener.
 */
package com.alvafen.app.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnNotificationsCenter;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.BluetoothLeServiceActionParam;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.event.DeviceBrokenEvent;
import com.alvafen.app.ble.response.event.UnclaimEvent;
import com.alvafen.app.ble.response.event.WakeUpPushEvent;
import com.alvafen.app.changes.ChangesExecutor;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.DismissOverlayEvent;
import com.alvafen.domain.AviOnLocalNotificationTargetItemType;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.TargetItem;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.rest.PushChanges;
import com.alvafen.utilities.misc.ThreadUtils;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class UnClaimProcess<T extends Item & HardwareDescriptorable> implements Subscriber {
    /**
     * Delay in ms between sending the unclaim message and UnclaimTimerTask checking whether the
     * item is gone.
     */
    private static int UNCLAIM_TIMEOUT = 5000;
    private final static int WAIT_RESETCOUNTDOWN_PROCESSED_MS = 3000;
    private static String TAG = "UnClaimProcess";
    public static final String FAIL_REMOVE_TAG = "com.alvafen.app.device.details.FAIL_REMOVE";
    public static final String FORCE_REMOVE_TAG = "com.alvafen.app.device.details.FORCE_REMOVE";
    private EventManager eventManager = new EventManager();

    private UnclaimInterface listener;

    private T item;
    private BluetoothLeService bleService;
    /**
     * Posted with a fallback in removeItemFromServer and cancelled when the matching delete
     * broadcast arrives, so the local removal still happens if no broadcast comes.
     */
    private ThrottledCommand removeTimeout = ThrottledCommand.create(REMOVE_TIMEOUT);
    /**
     * True while a range ping is pending, so repeated UnclaimEvents do not start overlapping
     * pings.
     */
    private boolean unclaiming = false;
    /**
     * Set once the item is seen to have left: rediscovered, unreachable by ping, or
     * battery-powered in GATT mode. The scan timeout reports failure only while this is false.
     */
    private boolean unclaimed = false;
    /**
     * Set by unClaim and cleared by a matching wake-up or DismissOverlayEvent; only while it is
     * true does a WakeUpPushEvent continue the removal.
     */
    private boolean waitingForUnclaim = false;
    /**
     * Repeated discovery broadcasts for the same MAC call removeItemFromServer only once per run.
     */
    private boolean alreadyDiscovered = false;
    /**
     * After the first matching delete broadcast, later ones are ignored.
     */
    private boolean itemRemovedFromServer = false;
    /**
     * Keeps registerReceivers from adding the same receivers twice.
     */
    private boolean registerReceivers = false;
    /**
     * Cached from the item in init; getAviId returns it for pings, unclaim messages and matching
     * delete broadcasts.
     */
    private long aviId = 0;

    private Timer unclaimTimer;
    private UnclaimTimerTask unclaimTimerTask;
    /**
     * Bound to the Looper of the thread that creates the process; it carries the scan timeout.
     */
    private Handler unclaimTimeoutHandler = new Handler();

    private final static int SCAN_PERIOD = 10000;
    private final static int REMOVE_TIMEOUT = 20000;

    @Bean
    protected AviOnSession session;
    @Bean
    protected AviOnNotificationsCenter aviOnNotificationsCenter;
    @RootContext
    protected Context context;

    /**
     * Fires SCAN_PERIOD (10000 ms) after a rediscovery scan starts. Stopping the timer also ends
     * discovery in GATT mode, and failure is reported only if discoverReceiver has not already
     * matched the item.
     */
    private Runnable unclaimTimeoutRunnable = () -> {
        AviOnLogger.i(TAG, "Stop UnClaim timer(ms): " + SCAN_PERIOD);
        stopUnclaimTimer();
        if(!unclaimed) {
            AviOnLogger.i(TAG, "UnClaim failed");
            listener.onUnClaimFail();
        }
    };

    /**
     * Both receivers route to the same handler, so a delete seen on either MODEL_UPDATED or
     * NO_CHANGES_APPLIED completes the local removal.
     */
    private BroadcastReceiver changesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onItemRemovedFromServer(intent);
        }
    };

    private BroadcastReceiver changesFailBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onItemRemovedFromServer(intent);
        }
    };

    /**
     * Acts only on a DELETE change whose entity id equals this item's id; a missing id extra reads
     * as -1. The fallback timeout is cancelled before the model removal so that path does not also
     * run for this deletion.
     */
    private void onItemRemovedFromServer(Intent intent) {
        if (!itemRemovedFromServer) {
            PushChanges.ChangesAction changesAction = (PushChanges.ChangesAction) intent.getSerializableExtra(ChangesExecutor.CHANGE_ACTION);
            if (changesAction.equals(PushChanges.ChangesAction.DELETE)) {
                long removed = intent.getLongExtra(ChangesExecutor.CHANGE_ACTION_ENTITY_ID, -1);
                if (removed == getAviId()) {
                    itemRemovedFromServer = true;
                    AviOnLogger.i(TAG, "item " + getAviId() + " removed from server");
                    removeTimeout.cancel();
                    removeFromModel();
                }
            }
        }
    }

    /**
     * Callback for the range ping. It clears unclaiming so a later UnclaimEvent can retry, then
     * either continues the removal or tells the listener the item was not found.
     */
    private void onPingRangeForRemove(MessageResponseCode code) {
        unclaiming = false;
        if (MessageResponseCode.SUCCESS.equals(code)) {
            AviOnLogger.i(TAG, "item " + getAviId() + " found");
            onItemFoundForRemoval();
        } else {
            AviOnLogger.i(TAG, "item " + getAviId() + " not found");
            listener.onItemNotFound();
        }
    }

    private void pingRange() {
        // Items matching isFakeProduct skip the BLE ping and are treated as found.
        if(!isFakeProduct()) {
            AviOnLogger.v(TAG, "ping for real product w/ id: " + getAviId() + " this:" + this);
            bleService.ping(getAviId(), (response, code) -> onPingRangeForRemove(code));
        } else {
            AviOnLogger.v(TAG, "avoid ping for Fake Product and emulate found");
            onItemFoundForRemoval();
        }
    }

    /**
     * Listens for ON_DEVICE_DISCOVERED during the post-unclaim scan. Seeing the item's MAC again
     * means it is ready to be claimed again, which counts as a successful unclaim.
     */
    private BroadcastReceiver discoverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String macAddress = intent.getStringExtra(BluetoothLeServiceActionParam.INSTANCE.getMAC_ADDRESS());
            AviOnLogger.i(TAG, "discoverReceiver item " + macAddress + " vs " + ((HardwareDescriptorable)item).getHardwareDescriptor().getMacAddress());
            // An empty MAC extra is ignored before the comparison.
            if(!macAddress.isEmpty() && (((HardwareDescriptorable)item).getHardwareDescriptor().compareMacAddress(macAddress))) {
                AviOnLogger.i(TAG, "item " + getAviId() + " found ready to claim again");
                unclaimed = true;
                unclaimTimeoutHandler.removeCallbacks(unclaimTimeoutRunnable);
                stopUnclaimTimer();
                AviOnLogger.i(TAG, "alreadyDiscovered: " + alreadyDiscovered);
                if(!alreadyDiscovered) {
                    alreadyDiscovered = true;
                    AviOnLogger.i(TAG, "item discovered after UnClaim, remove it from server now");
                    removeItemFromServer();
                }
            }
        }
    };

    /**
     * Final step on every success path. It unlinks the item from groups, scenes, controllers and
     * schedules before removing it from the current location, saves the session, then drops its
     * local notifications. The target type defaults to DEVICE; for example, an item tagged
     * CONTROLLER maps to CONTROLLER. Only hardware-descriptorable items trigger
     * onUnClaimCompleted, and resetProcess readies the object for reuse.
     */
    private void removeFromModel() {
        AviOnLogger.d(TAG, "remove from model");
        ChangesListener.getInstance().unregister(item);
        removeItemFromGroups(item);
        removeItemFromScenes(item);
        removeItemFromController(item, session);
        removeItemFromSchedules(item);
        session.getCurrentLocation().removeItem(item);
        session.save();

        AviOnLocalNotificationTargetItemType targetType = AviOnLocalNotificationTargetItemType.DEVICE;

        if (Item.Tag.GROUP.equals(item.getTypeTag())) {
            targetType = AviOnLocalNotificationTargetItemType.GROUP;
        } else if (Item.Tag.CONTROLLER.equals(item.getTypeTag())) {
            targetType = AviOnLocalNotificationTargetItemType.CONTROLLER;
        } else if (Item.Tag.RAB.equals(item.getTypeTag())) {
            targetType = AviOnLocalNotificationTargetItemType.RAB;
        }

        aviOnNotificationsCenter.deleteAllLocalNotificationsForItem(new TargetItem(item.getAviId(), targetType));
        AviOnLogger.i(TAG, "Unclaim completed");
        if (item.isHardwareDescriptorable()) {
            listener.onUnClaimCompleted();
        }
        resetProcess();
    }

    /**
     * Static so it works with any session. For each controller it clears the operable item if it
     * is this item, then drops the item's id from the controlled items whether or not it was
     * listed.
     */
    public static void removeItemFromController(Item item, AviOnSession session) {
        AviOnLogger.d(TAG, "remove from controller");
        for (Item sessionItem : session.getCurrentLocation().getControllers()) {
            Controller controller = (Controller) sessionItem;
            if (item.equals(controller.getOperableItem())) {
                controller.setOperableItem(null);
            }
            controller.removeControlledItemById(item.getAviId());
        }
    }

    /**
     * Reports the deletion to the changes service and posts a fallback to removeTimeout. If the
     * fallback runs before a delete broadcast is handled, the item is still removed locally.
     */
    private void removeItemFromServer() {
        AviOnLogger.i(TAG, "item " + getAviId() + " removing from server");
        AviOnApplication.getInstance().getChangesService().itemDeleted(item);
        removeTimeout.post(() -> {
            AviOnLogger.i(TAG, "Error on removeItemFromServer: timeout");
            removeFromModel();
        });
    }

    /**
     * Clears the five progress flags and cancels both the check timer and the scan timeout. It is
     * called by init, by unClaim and at the end of removeFromModel.
     */
    private void resetProcess() {
        unclaiming = false;
        unclaimed = false;
        waitingForUnclaim = false;
        alreadyDiscovered = false;
        itemRemovedFromServer = false;
        stopUnclaimTimer();
        unclaimTimeoutHandler.removeCallbacks(unclaimTimeoutRunnable);
    }

    /**
     * Only enabling a scan arms unclaimTimeoutRunnable for SCAN_PERIOD; disabling just stops
     * discovery.
     */
    private void scanLeDevice(final boolean enable) {
        AviOnLogger.i(TAG, "Discover -> scanLeDevice: " + enable);
        bleService.discover(enable);
        if (enable) {
            unclaimTimeoutHandler.postDelayed(unclaimTimeoutRunnable, SCAN_PERIOD);
        }
    }

    /**
     * Clears unclaimed before sending. Items matching isFakeProduct go straight to server removal;
     * any other item gets an UnclaimTimerTask scheduled after UNCLAIM_TIMEOUT to check that it has
     * left.
     */
    private void sendUnclaimMessage() {
        unclaimed = false;
        AviOnLogger.v(TAG, "sending UnClaim BLE msg");
        getBLEService().unclaim(getAviId());
        if(isFakeProduct()) {
            AviOnLogger.v(TAG, "for Fake product dont send BLE msg, and remove item form server");
            removeItemFromServer();
        } else {
            AviOnLogger.i(TAG, "Start UnclaimTimerTask, time(ms): " + UNCLAIM_TIMEOUT);
            unclaimTimer = new Timer();
            unclaimTimerTask = new UnclaimTimerTask();
            if (unclaimTimer != null) unclaimTimer.schedule(unclaimTimerTask, UNCLAIM_TIMEOUT);
        }
    }

    /**
     * True only for hardware-descriptorable items with a descriptor whose product id is 2 and
     * whose vendor is 30. Such items skip both the ping and the post-unclaim check.
     */
    private boolean isFakeProduct() {
        return item.isHardwareDescriptorable()
                && ((HardwareDescriptorable)item).getHardwareDescriptor() != null
                && ((HardwareDescriptorable)item).getHardwareDescriptor().getProductID() == 2
                && ((HardwareDescriptorable)item).getHardwareDescriptor().getVendor() == 30;
    }

    /**
     * Must run before any other method, because until then the process holds no item, listener or
     * BLE service. The id is cached after resetProcess.
     */
    public void init(T item, UnclaimInterface listener, BluetoothLeService bleService) {
        this.item = item;
        this.listener = listener;
        this.bleService = bleService;

        resetProcess();
        this.aviId = this.item.getAviId();
    }

    private BluetoothLeService getBLEService() {
        return bleService;
    }

    public long getAviId() {
        return aviId;
    }

    /**
     * Skips the BLE steps. Any active countdown is stopped locally only, with no reset message to
     * the device, and the item goes straight to server removal.
     */
    public void forceRemove() {
        AviOnLogger.i(TAG, "force remove");
        if (hasActiveCountdown()) {
            cancelActiveCountdown(false);
        }
        removeItemFromServer();
    }

    /**
     * Starts a run by clearing old state, letting the listener show progress, and arming
     * waitingForUnclaim so a wake-up from a battery device can continue the process.
     */
    public void unClaim() {
        resetProcess();
        AviOnLogger.i(TAG, "start unclaim for item " + getAviId() + " this:" + this);
        listener.onDeviceUnclaimProcess();
        waitingForUnclaim = true;
    }

    /**
     * Shared continuation once the item is known to be reachable: after a successful ping, for an
     * isFakeProduct item, or after a wake-up.
     */
    protected void onItemFoundForRemoval() {
        AviOnLogger.v(TAG, "item found for removal!");
        unclaiming = false;
        Runnable removalLogic = () -> sendUnclaimMessage();
        // With a countdown running, the device is first told to reset it. The unclaim send then
        // goes to ThreadUtils.execute with WAIT_RESETCOUNTDOWN_PROCESSED_MS (3000 ms) instead of
        // running at once.
        if (hasActiveCountdown()) {
            cancelActiveCountdown(true);
            ThreadUtils.execute(removalLogic, WAIT_RESETCOUNTDOWN_PROCESSED_MS);
        } else {
            sendUnclaimMessage();
        }
    }

    /**
     * Requires the item to be an OperableItem; callers check hasActiveCountdown first, which
     * includes that instanceof test.
     */
    private void cancelActiveCountdown(boolean resetOnDevice) {
        if (resetOnDevice) {
            AviOnLogger.i(TAG, "item " + getAviId() + ": resetting countdown on device before UnClaim");
            getBLEService().resetCountdown(item.getAviId());
        }
        OperableItem operableItem = (OperableItem) item;
        operableItem.setActiveCountdown(false);
        AviOnApplication.getInstance().getCountdownService().stopTimer(operableItem);
    }

    private boolean hasActiveCountdown() {
        return item instanceof OperableItem && ((OperableItem) item).isActiveCountdown();
    }

    /**
     * Requires the item to have a hardware descriptor. It is only called from UnclaimTimerTask in
     * GATT mode.
     */
    public Boolean isBatteryPowered() {
        return ((HardwareDescriptorable) item).getHardwareDescriptor().isBatteryPowered();
    }

    /**
     * Matters only while waitingForUnclaim is set. A wake-up from this item shows it is in range,
     * so removal continues without a ping, and the flag is cleared so later wake-ups are ignored.
     */
    public void onEvent(WakeUpPushEvent wakeUpPushEvent) {
        AviOnLogger.i(TAG, "Received wake-up for item " + wakeUpPushEvent.getAviId() + " listen for item " + getAviId());
        if (wakeUpPushEvent.belongsTo(item) && waitingForUnclaim) {
            listener.onBatteryDeviceUnclaimProcess();
            onItemFoundForRemoval();
            waitingForUnclaim = false;
        }
    }

    /**
     * Until unRegisterReceivers runs, the flag keeps the two local broadcast receivers and the
     * event subscription from being added more than once.
     */
    public void registerReceivers() {
        if (!registerReceivers) {
            registerReceivers = true;
            AviOnLogger.v(TAG, "register receivers");
            LocalBroadcastManager.getInstance(context).registerReceiver(changesBroadcastReceiver, new IntentFilter(ChangesExecutor.MODEL_UPDATED));
            LocalBroadcastManager.getInstance(context).registerReceiver(changesFailBroadcastReceiver, new IntentFilter(ChangesExecutor.NO_CHANGES_APPLIED));
            registerUnclaimEventListener();
        }
    }

    public void registerUnclaimEventListener() {
        eventManager.register(this);
    }

    /**
     * Only devices belong to groups. Looping over a copy keeps the loop unaffected if removeDevice
     * changes the device's group list.
     */
    public void removeItemFromGroups(Item item) {
        if (Item.Tag.DEVICE.equals(item.getTypeTag())) {
            AviOnLogger.i(TAG, "removing item from groups");
            Device itemDevice = (Device) item;
            Iterator iterator = Lists.newArrayList(itemDevice.getGroups()).iterator();
            while (iterator.hasNext()) {
                ((Group) iterator.next()).removeDevice(itemDevice);
            }
        }
    }

    /**
     * For devices and groups, removes the item's member from each scene it belongs to and from the
     * matching scene stored in the current location, found by indexOf, then writes that stored
     * scene back.
     */
    public void removeItemFromScenes(Item item) {
        if (Item.Tag.DEVICE.equals(item.getTypeTag()) || Item.Tag.GROUP.equals(item.getTypeTag())) {
            OperableItem operableItem = (OperableItem) item;
            AviOnLogger.i(TAG, "removing item from scenes");
            for (Scene scene : Lists.newArrayList(operableItem.getScenes())) {
                SceneMember sceneMember = scene.getCurrentMember(operableItem);
                if (sceneMember != null) {
                    scene.removeMember(sceneMember);
                    Scene storedScene = (Scene) session.getCurrentLocation().getScenes().get(session.getCurrentLocation().getScenes().indexOf(scene));
                    storedScene.getMembers().remove(sceneMember);
                    session.getCurrentLocation().updateOperableItem(storedScene);
                }
            }
        }
    }

    /**
     * Unlinks both directions for devices: the device from each schedule's item list and the
     * schedule from the device, looping over a copy in case removeSchedule edits the device's
     * list.
     */
    public void removeItemFromSchedules(Item item) {
        if (Item.Tag.DEVICE.equals(item.getTypeTag())) {
            AviOnLogger.i(TAG, "removing item from groups");
            Device itemDevice = (Device) item;
            for (Schedule schedule : Lists.newArrayList(itemDevice.getSchedules())) {
                schedule.getOperableItems().remove(itemDevice);
                itemDevice.removeSchedule(schedule);
            }
        }
    }

    /**
     * Can be called repeatedly, since the timer is nulled after cancelling. In GATT mode it also
     * stops discovery and unregisters discoverReceiver, so any scan ends whenever the timer stops.
     */
    public void stopUnclaimTimer() {
        AviOnLogger.v(TAG, "stop UnClaim timer ");
        if (unclaimTimer != null) {
            unclaimTimer.cancel();
            unclaimTimer.purge();
            unclaimTimer = null;
            if (unclaimTimerTask != null) unclaimTimerTask.cancel();
        }

        if(bleService.isOnGattMode()) {
            getBLEService().discover(false);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(discoverReceiver);
        }
    }

    /**
     * Clears the flag so that registerReceivers can register again later.
     */
    public void unRegisterReceivers() {
        registerReceivers = false;
        AviOnLogger.v(TAG, "un-register receivers");
        LocalBroadcastManager.getInstance(context).unregisterReceiver(changesBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(changesFailBroadcastReceiver);
        unRegisterUnclaimEventListener();
    }

    public void unRegisterUnclaimEventListener() {
        eventManager.unregister(this);
    }

    /**
     * Runs on the Timer's own thread, UNCLAIM_TIMEOUT after the unclaim message. In GATT mode a
     * battery-powered item counts as removed at once, while any other item must be rediscovered by
     * a scan. Outside GATT mode a failed ping means the item no longer answers and counts as
     * removed; a successful ping does nothing further.
     */
    private class UnclaimTimerTask extends TimerTask {
        @Override
        public void run() {
            AviOnLogger.i(TAG, "Launching UnclaimTimerTask to check if device is removed");
            if (bleService.isOnGattMode()) {
                if (isBatteryPowered()) {
                    unclaimed = true;
                    unclaimTimeoutHandler.removeCallbacks(unclaimTimeoutRunnable);
                    stopUnclaimTimer();
                    removeItemFromServer();
                } else {
                    BluetoothLeServiceAction.ON_DEVICE_DISCOVERED.register(context, discoverReceiver);
                    scanLeDevice(true);
                }
            } else {
                bleService.ping(getAviId(), (response, code) -> {
                    AviOnLogger.i(TAG, "item " + getAviId() + " ping is: " + code.isSuccess());
                    if(!code.isSuccess()) {
                        unclaimed = true;
                        unclaimTimeoutHandler.removeCallbacks(unclaimTimeoutRunnable);
                        stopUnclaimTimer();
                        removeItemFromServer();
                    }
                });
            }
        }
    }

    /**
     * The unclaiming flag drops repeat events while a ping is pending. The handled event is
     * cancelled in eventManager before the ping.
     */
    public void onEvent(UnclaimEvent unclaimEvent) {
        AviOnLogger.v(TAG, "on UnClaim event");
        if (!unclaiming) {
            unclaiming = true;
            eventManager.cancelEvent(unclaimEvent);
            pingRange();
        }
    }

    /**
     * Hands the decision to the listener through askForForceRemove; forceRemove is the path that
     * bypasses the device.
     */
    public void onEvent(DeviceBrokenEvent deviceBrokenEvent) {
        AviOnLogger.i(TAG, "item " + getAviId() + " is broken");
        listener.askForForceRemove();
    }

    /**
     * Stops a later wake-up from resuming the run after the overlay is dismissed.
     */
    public void onEvent(DismissOverlayEvent dismissOverlayEvent) {
        waitingForUnclaim = false;
    }
}
