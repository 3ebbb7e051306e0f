/*
 * Bound and started service through which device commands and requests pass. Each public method
 * looks up the gateway at call time with getGateway() and forwards its arguments, sometimes
 * filling in defaults or turning an enum into the number sent. getGateway() picks the mesh gateway
 * while a bridge is connected, then the RAB gateway for an authenticated session whose location
 * has a RAB online, then any mesh gateway the controller still holds, then the null gateway. Mode
 * switches replace the bridge on the main thread and rescan.
 */
package com.alvafen.app.ble;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.app.ble.Bridge.BLEBridge;
import com.alvafen.app.ble.Bridge.BridgeController;
import com.alvafen.app.ble.gateway.NullMeshServiceGateway;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.gateway.rab.RabGateway;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.ConfigurationMessageResponse;
import com.alvafen.app.ble.response.CountMessageResponse;
import com.alvafen.app.ble.response.MacAddressMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.RabIPMessageResponse;
import com.alvafen.app.ble.response.SpeakerModeMessageResponse;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.ControlledAction;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Device;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.Rab;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.Transition;
import com.alvafen.domain.schedule.Schedule;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;

/**
 * The app's way to its devices. Every command goes to a gateway: the mesh gateway of the current
 * bridge while the mesh is connected; the remote-access bridge (through the server) when the mesh
 * is not connected but a RAB of the location is online; otherwise nowhere (requests end in FAIL).
 * It registers itself with the application when started.
 */
@EService
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Kinds of light command, the key under which gateways buffer or throttle them per device.
     */
    public enum CommandType {
        POWER,
        RGB,
        RGBW,
        WHITE,
        HS,
        HSCCT,
        FANSPEED,
        DIM
    }

    /**
     * What a device does when its countdown ends.
     */
    public enum CountdownAction {
        /**
         * getCode() returns the explicit code; here the codes happen to equal the ordinals 0, 1
         * and 2.
         */
        OFF((byte) 0),
        ON((byte) 1),
        FLASH((byte) 2);

        private final byte code;

        CountdownAction(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * Operating mode of a sensor; its ordinal is the byte sent (configuration register 21).
     */
    public enum EatonSensorMode {
        /**
         * The ordinal is what gets sent, so reordering or inserting constants changes the bytes
         * devices receive: AUTO is 0 and TEST_MODE is 3.
         */
        AUTO,
        DISABLE_OFF,
        DISABLE_ON,
        TEST_MODE
    }

    /**
     * When a sensor may switch its lights (configuration register 26).
     */
    public enum SensorDaylightMode {
        /**
         * The values are explicit, so these constants can be reordered without changing what is
         * sent.
         */
        DISABLED((byte) 0),
        NIGHT_ENABLE((byte) 1),
        DAY_ENABLE((byte) 2);

        private final byte value;

        SensorDaylightMode(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * Stop or start a scene; the ordinal is the action byte sent.
     */
    public enum SceneAction {
        /**
         * STOP is 0 and START is 1 by ordinal, so this order has to stay.
         */
        STOP,
        START
    }

    /**
     * Returned from onBind so that clients in the same process can call the service's methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @App
    protected AviOnApplication application;
    @Bean
    protected AviOnSession session;
    @Bean
    protected BridgeController bridgeController;
    @Bean
    protected RabGateway rabGateway;

    /**
     * One binder per service instance; every bind gets this same object.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Used to move bridge mode switches onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used whenever neither a mesh gateway nor the RAB gateway is available; one instance serves
     * all calls.
     */
    private final BluetoothLeServiceGateway nullGateway = new NullMeshServiceGateway();
    /**
     * Only stored here; its getter and setter are its only users in this class.
     */
    private boolean extendDisconnectPeriod = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AviOnLogger.i(TAG, "onStartCommand: set BluetoothLeService on app.");
        // The application gets a reference on each start. START_STICKY asks the system to recreate
        // the service after it is killed, in which case the intent may be null.
        AviOnApplication.getInstance().setBLEService(this);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        AviOnLogger.i(TAG, "onDestroy");
        // Stops scanning and drops the bridge connection before the service goes away; both are
        // skipped when the controller was never injected.
        if (bridgeController != null) {
            bridgeController.stopScan();
            bridgeController.disconnect();
        }
        super.onDestroy();
    }

    // region state and mode

    /**
     * @return the gateway commands go to now
     */
    public BluetoothLeServiceGateway getGateway() {
        // The mesh comes first. With a connected bridge its gateway is used, and if the controller
        // has none the null gateway is returned instead of falling through to the RAB.
        if (isMeshActive()) {
            final BluetoothLeServiceGateway meshGateway = bridgeController.getMeshGateway();
            return meshGateway != null ? meshGateway : nullGateway;
        }
        // With the mesh down, an authenticated session and a location whose RAB is online,
        // commands go to the RAB gateway.
        if (isRabReachable()) {
            return rabGateway;
        }
        // Neither connected nor RAB reachable: the controller's mesh gateway if it still has one,
        // otherwise the null gateway.
        final BluetoothLeServiceGateway meshGateway = bridgeController != null ? bridgeController.getMeshGateway() : null;
        return meshGateway != null ? meshGateway : nullGateway;
    }

    private boolean isRabReachable() {
        // A missing or unauthenticated session rules out the RAB path.
        if (session == null || !session.isAuthenticated()) {
            return false;
        }
        final Location location = session.getCurrentLocation();
        return location != null && location.hasRabOnline();
    }

    public boolean isMeshActive() {
        // Boolean.TRUE.equals treats a null answer from the controller as not connected.
        return bridgeController != null && Boolean.TRUE.equals(bridgeController.isBridgeConnected());
    }

    public BLEBridge.ConnectionState getConnectionState() {
        final BLEBridge.ConnectionState state = bridgeController != null ? bridgeController.getConnectionState() : null;
        // A missing controller and a null state both read as DISCONNECTED.
        return state != null ? state : BLEBridge.ConnectionState.DISCONNECTED;
    }

    public BLEBridge.LogicType getCurrentBLEBridgeLogic() {
        // Null when the controller is missing or reports no mode; the mode checks below then all
        // return false.
        return bridgeController != null ? bridgeController.currentMode() : null;
    }

    public boolean isOnSafeMode() {
        return BLEBridge.LogicType.SAFE.equals(getCurrentBLEBridgeLogic());
    }

    public boolean isOnNodeMode() {
        return BLEBridge.LogicType.NODE.equals(getCurrentBLEBridgeLogic());
    }

    public boolean isOnGattMode() {
        final BLEBridge.LogicType logicType = getCurrentBLEBridgeLogic();
        // Any known mode other than NODE and SAFE counts as GATT, for example GATT_BRIDGE; null
        // does not.
        return logicType != null && !BLEBridge.LogicType.NODE.equals(logicType) && !BLEBridge.LogicType.SAFE.equals(logicType);
    }

    /**
     * Keeps the current bridge and handles it as a node-mode one (safe mode found the mesh).
     */
    public void useNodeMode() {
        // Unlike switchBridgeMode, this makes no new bridge, starts no scan and runs on the
        // caller's thread.
        bridgeController.softUpdateLogicType(BLEBridge.LogicType.NODE);
    }

    public void useSafeMode() {
        switchBridgeMode(BLEBridge.LogicType.SAFE);
    }

    public void useGattBridgeMode() {
        switchBridgeMode(BLEBridge.LogicType.GATT_BRIDGE);
    }

    /**
     * A new bridge is made for the mode; bridges hold Handlers, so they are made on the main
     * thread whatever thread asks.
     */
    private void switchBridgeMode(final BLEBridge.LogicType logicType) {
        // Setting the mode and starting the scan run together, in this order, on the main thread,
        // so the scan uses the new bridge.
        final Runnable switchMode = () -> {
            bridgeController.setBridgeMode(logicType);
            bridgeController.startScan();
        };
        // On the main thread it runs at once; from any other thread it runs later, so the mode has
        // not changed yet when this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            switchMode.run();
        } else {
            mainHandler.post(switchMode);
        }
    }

    public String getLastConnectedDeviceMACAddress() {
        // Null when there is no controller.
        return bridgeController != null ? bridgeController.getLastConnectedDevice() : null;
    }

    public boolean isExtendDisconnectPeriod() {
        return extendDisconnectPeriod;
    }

    public void setExtendDisconnectPeriod(boolean extendDisconnectPeriod) {
        this.extendDisconnectPeriod = extendDisconnectPeriod;
    }

    public void startScan() {
        // Needs the injected controller, as pause and resume do.
        bridgeController.startScan();
    }

    public void pause() {
        AviOnLogger.i(TAG, "pause");
        // Scanning stops first, then the connection drops.
        bridgeController.stopScan();
        bridgeController.disconnect();
    }

    public void resume() {
        AviOnLogger.i(TAG, "resume");
        bridgeController.startScan();
    }

    public void pauseAndResume() {
        // Runs pause and then resume on the calling thread, so the connection drops and scanning
        // restarts with the current bridge.
        pause();
        resume();
    }

    /**
     * Chooses the bridge again for the current mode (a new bridge instance) and scans.
     */
    public void restart() {
        AviOnLogger.i(TAG, "restart");
        final BLEBridge.LogicType logicType = getCurrentBLEBridgeLogic();
        // With no mode set yet, GATT_BRIDGE is used.
        switchBridgeMode(logicType != null ? logicType : BLEBridge.LogicType.GATT_BRIDGE);
    }

    // endregion

    // region light control

    public void dim(long aviId, int value) {
        // Every command asks for the gateway again, so a command sent just as the mesh drops may
        // go to the RAB gateway or the null gateway.
        getGateway().dim(aviId, value);
    }

    public void power(long aviId, boolean on) {
        getGateway().power(aviId, on);
    }

    public void rgb(long aviId, int red, int green, int blue) {
        getGateway().rgb(aviId, red, green, blue);
    }

    public void rgbw(long aviId, int red, int green, int blue, int white) {
        getGateway().rgbw(aviId, red, green, blue, white);
    }

    public void white(long aviId, int cct) {
        getGateway().white(aviId, cct);
    }

    public void hscct(long aviId, int hue, int saturation, int cct) {
        getGateway().hscct(aviId, hue, saturation, cct);
    }

    public void fanSpeed(long aviId, int speed) {
        getGateway().fanSpeed(aviId, speed);
    }

    public void fanMode(long aviId, int mode) {
        getGateway().fanMode(aviId, mode);
    }

    public void enableCandlelight(long aviId, boolean enable, MessageResponseCallback callback) {
        getGateway().enableCandlelight(aviId, enable, callback);
    }

    public void startScene(Scene scene) {
        getGateway().writeScene(scene, SceneAction.START);
    }

    public void stopScene(Scene scene) {
        getGateway().writeScene(scene, SceneAction.STOP);
    }

    public void setFadeTime(long aviId, int fadeTime) {
        getGateway().setFadeTime(aviId, fadeTime);
    }

    public void ota(long aviId) {
        getGateway().ota(aviId);
    }

    public void countdown(long aviId, int hour, int minute, CountdownAction action) {
        getGateway().countdown(aviId, hour, minute, action);
    }

    public void resetCountdown(long aviId) {
        // A countdown of 0 hours and 0 minutes with action OFF clears it.
        getGateway().countdown(aviId, 0, 0, CountdownAction.OFF);
    }

    // endregion

    // region requests

    public void ping(long aviId, MessageResponseCallback callback) {
        getGateway().ping(aviId, callback);
    }

    public void readDim(long aviId, MessageResponseCallback callback) {
        getGateway().readDim(aviId, callback);
    }

    public void readColor(long aviId, MessageResponseCallback callback) {
        getGateway().readColor(aviId, callback);
    }

    public void readDate(long aviId, MessageResponseCallback callback) {
        getGateway().readDate(aviId, callback);
    }

    public void readTime(long aviId, MessageResponseCallback callback) {
        getGateway().readTime(aviId, callback);
    }

    public void readFadeTime(long aviId, MessageResponseCallback callback) {
        getGateway().readFadeTime(aviId, callback);
    }

    public void readMacAddress(long aviId, MessageResponseCallback<MacAddressMessageResponse> callback) {
        getGateway().readMacAddress(aviId, callback);
    }

    public void readSpeakerBTMode(long aviId, MessageResponseCallback<SpeakerModeMessageResponse> callback) {
        getGateway().readSpeakerBTMode(aviId, callback);
    }

    public void readConfiguration(long aviId, int register, MessageResponseCallback<ConfigurationMessageResponse> callback) {
        getGateway().readConfiguration(aviId, register, callback);
    }

    public void writeConfiguration(long aviId, MessageResponseCallback<AcknowledgeMessageResponse> callback, int register, byte... values) {
        // The argument order differs here: the gateway's writeConfig takes the callback before the
        // register and the values.
        getGateway().writeConfig(aviId, callback, register, values);
    }

    public void countAssociation(long aviId, MessageResponseCallback<CountMessageResponse> callback) {
        getGateway().countAssociations(aviId, callback);
    }

    public void countSchedule(long aviId, MessageResponseCallback<CountMessageResponse> callback) {
        // countSchedule and getScheduleQuantity reach different gateway methods, countSchedules
        // and getScheduleCount.
        getGateway().countSchedules(aviId, callback);
    }

    public void getScheduleQuantity(long aviId, MessageResponseCallback<CountMessageResponse> callback) {
        getGateway().getScheduleCount(aviId, callback);
    }

    public void readAssociation(long aviId, int index, MessageResponseCallback callback) {
        getGateway().readAssociation(aviId, index, callback);
    }

    public void readSchedule(long aviId, int index, MessageResponseCallback callback) {
        getGateway().readSchedule(aviId, index, callback);
    }

    public void deleteAllAssociations(long aviId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        getGateway().deleteAllAssociations(aviId, callback);
    }

    public void deleteAllSchedules(long aviId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Forwards to the gateway's deleteSchedules.
        getGateway().deleteSchedules(aviId, callback);
    }

    public void deleteAllGroupsOnDevice(long aviId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        getGateway().deleteAllGroupsOnDevice(aviId, callback);
    }

    public void deleteAllScenes(long aviId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        getGateway().deleteAllScenes(aviId, callback);
    }

    public void setDate(long aviId, Date date, MessageResponseCallback callback) {
        getGateway().setDate(aviId, date, callback);
    }

    /**
     * Sets the device's date and then its time to now.
     */
    public void setCurrentDateToDevice(long aviId) {
        // The callback only logs the result code, and the caller receives no response.
        getGateway().setDate(aviId, new Date(), (response, code) ->
                AviOnLogger.i(TAG, "Date and time set on " + aviId + ": " + code));
    }

    public void insertCurrentSunriseSunset(long aviId, SunConfiguration configuration, boolean sync,
                                           MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        getGateway().insertCurrentSunriseSunset(aviId, configuration, sync, callback);
    }

    public void readAllMicrocontrollersVersion(HardwareDescriptorable item, MessageResponseCallback callback) {
        // Only the item's aviId is sent, so item must not be null.
        getGateway().readAllMicrocontrollersVersion(item.getAviId(), callback);
    }

    public void readMicrocontrollerVersion(int microcontroller, long aviId, MessageResponseCallback callback) {
        getGateway().readMicrocontrollerVersion(microcontroller, aviId, callback);
    }

    public void claim(long aviId, UUID uuid) {
        // Claim and unclaim take no callback, so their results are not reported here.
        getGateway().claim(aviId, uuid);
    }

    public void unclaim(long aviId) {
        getGateway().unclaim(aviId);
    }

    public void discover(boolean enable) {
        getGateway().discover(enable);
    }

    public void associate(Controller controller, MessageResponseCallback callback) {
        // Uses slot 0 by default.
        getGateway().associate(controller, callback, 0);
    }

    public void associate(Controller controller, MessageResponseCallback callback, int slot) {
        getGateway().associate(controller, callback, slot);
    }

    public void associate(Controller controller, ControlledAction action, MessageResponseCallback callback) {
        // This overload and the next take the same arguments in a different order and reach
        // separate gateway methods.
        getGateway().associate(controller, action, callback);
    }

    public void associate(Controller controller, MessageResponseCallback callback, ControlledAction action) {
        getGateway().associate(controller, callback, action);
    }

    public void disassociate(Controller controller, MessageResponseCallback callback) {
        // Uses slot 0 by default.
        getGateway().disassociate(controller, callback, 0);
    }

    public void disassociate(Controller controller, MessageResponseCallback callback, int slot) {
        getGateway().disassociate(controller, callback, slot);
    }

    @SuppressWarnings("unchecked")
    public void associateSchedule(Map schedules, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // The raw Map is cast without a runtime check, so it must map Schedule to List<Item>; any
        // other content fails with a ClassCastException where the gateway reads the entries. The
        // defaults are no deletion beforehand, trigger scene 0, not an update and no schedule to
        // delete.
        getGateway().insertSchedule((Map<Schedule, List<Item>>) schedules, callback, false, 0, false, null);
    }

    @SuppressWarnings("unchecked")
    public void associateSchedule(Map schedules, MessageResponseCallback<AcknowledgeMessageResponse> callback,
                                  boolean needToDeleteBeforehand, long triggerSceneId, boolean isUpdate, Schedule scheduleToDelete) {
        getGateway().insertSchedule((Map<Schedule, List<Item>>) schedules, callback, needToDeleteBeforehand, triggerSceneId,
                isUpdate, scheduleToDelete);
    }

    @SuppressWarnings("unchecked")
    public void removeSchedule(Map schedules, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // The same unchecked cast applies: the map must hold Schedule keys and List<Item> values.
        getGateway().removeSchedule((Map<Schedule, List<Item>>) schedules, callback);
    }

    public void addScene(Scene scene, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        getGateway().insertScene(scene, callback);
    }

    public void removeScene(long sceneId, List<SceneMember> members, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        getGateway().deleteScene(sceneId, members, callback);
    }

    public void updateSceneTransition(Scene scene, Transition transition, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        getGateway().updateSceneTransition(scene, transition, callback);
    }

    public void addDevicesToGroup(long groupId, List<Device> devices, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        getGateway().addDevicesToGroup(groupId, devices, callback);
    }

    public void removeDevicesFromGroup(long groupId, List<Device> devices, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        getGateway().removeDevicesFromGroup(groupId, devices, callback);
    }

    public void removeGroup(long groupId) {
        // No callback, so the result of removing the group is not reported here.
        getGateway().removeGroup(groupId);
    }

    public void sensorMode(long aviId, EatonSensorMode mode, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        getGateway().sensorMode(aviId, mode, callback);
    }

    public void sensorSensitivity(long aviId, int sensitivity, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        getGateway().sensorSensitivity(aviId, sensitivity, callback);
    }

    public void sensorPhotocellSensitivity(long aviId, int sensitivity, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        getGateway().sensorPhotocellSensitivity(aviId, sensitivity, callback);
    }

    public void sensorDimming(long aviId, int slot, int value, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        getGateway().sensorDimming(aviId, slot, value, callback);
    }

    public void sensorCCT(long aviId, int slot, int value, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        getGateway().sensorCCT(aviId, slot, value, callback);
    }

    public void sensorTimer(long aviId, int timerType, int hours, int minutes, int seconds,
                            MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        getGateway().sensorTimer(aviId, timerType, hours, minutes, seconds, callback);
    }

    public void sensorDaylightMode(long aviId, SensorDaylightMode mode, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        getGateway().sensorDaylightMode(aviId, mode, callback);
    }

    public void writeSpeakerBTModeConfig(long aviId, SpeakerModeMessageResponse.SpeakerMode mode,
                                         MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // The mode's ordinal is sent, so the order of SpeakerMode's constants fixes the byte
        // values.
        getGateway().writeSpeakerBTModeConfig(aviId, mode.ordinal(), callback);
    }

    public void startSpeakerBTPairing(long aviId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // The value 1 is what starts pairing.
        getGateway().writeSpeakerBTPair(aviId, 1, callback);
    }

    public void insertDimmingTable(long aviId, int lowLevel, int highLevel, int dim,
                                   MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        getGateway().insertDimmingTable(aviId, lowLevel, highLevel, dim, callback);
    }

    public void creeBacklightDimming(long aviId, int value, int sensorId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        getGateway().creeBacklightDimming(aviId, value, sensorId, callback);
    }

    public void creeBacklightOnOff(long aviId, boolean on, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        getGateway().creeBacklightOnOff(aviId, on, callback);
    }

    public void creeBacklightTone(long aviId, boolean on, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        getGateway().creeBacklightTone(aviId, on, callback);
    }

    public void sendRawMessage(long aviId, byte[] data, Verb verb, Noun noun, MessageResponseCallback callback) {
        // Data, verb and noun are passed on unchanged, so building a valid message is up to the
        // caller.
        getGateway().sendRawMessage(aviId, data, verb, noun, callback);
    }

    public void readIP(Rab rab, MessageResponseCallback<RabIPMessageResponse> callback) {
        getGateway().readIP(rab, callback);
    }

    public void sendEnvironment(Rab rab, MessageResponseCallback callback) {
        getGateway().sendEnvironment(rab, callback);
    }

    public void scanWifi(long rabId, MessageResponseCallback callback) {
        getGateway().scanWifi(rabId, callback);
    }

    public void configureRab(long rabId, byte[] ssid, int ssidSecurity, String password, int passwordSecurity) {
        // The credentials are passed on as given; there is no callback, so the outcome is not
        // reported here.
        getGateway().configureRab(rabId, ssid, ssidSecurity, password, passwordSecurity);
    }

    public void readRabStatus(long rabId, MessageResponseCallback callback) {
        getGateway().readRabStatus(rabId, callback);
    }

    public void forceDisconnect(long aviId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        getGateway().forceDisconnect(aviId, callback);
    }

    public void configureOTAMode(long aviId, boolean isOTAMode, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        getGateway().configureOTAMode(aviId, isOTAMode, callback);
    }

    public void cancelDataStream(long aviId, MessageResponseCallback callback) {
        getGateway().cancelDataStream(aviId, callback);
    }

    // endregion
}
