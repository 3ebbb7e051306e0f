/*
 * Declares every operation the app can ask of the lighting devices, so callers hold one gateway
 * whatever the transport behind it. Most calls take a sequence or timestamp value first, and many
 * take a MessageResponseCallback. That callback is typed by response class where a generic
 * argument is given and raw elsewhere, so raw callers must cast what they receive. Calls that
 * return void and take no callback, such as the colour, dim and power setters, give the caller no
 * answer from the call itself. The two default methods let a transport omit sensor dimming and
 * data-stream cancelling while still ending the caller's callback with FAIL.
 */
package com.alvafen.app.ble;

import android.bluetooth.BluetoothDevice;

import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.ConfigurationMessageResponse;
import com.alvafen.app.ble.response.CountMessageResponse;
import com.alvafen.app.ble.response.MacAddressMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.RabIPMessageResponse;
import com.alvafen.app.ble.response.SensorMessageResponse;
import com.alvafen.app.ble.response.SpeakerModeMessageResponse;
import com.alvafen.domain.ControlledAction;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Device;
import com.alvafen.domain.Item;
import com.alvafen.domain.Rab;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.Transition;
import com.alvafen.domain.schedule.Schedule;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The way commands reach the devices: the mesh (CSRMeshServiceGateway), the remote-access bridge
 * through the server (RabGateway) or the emulator stand-in (GenymotionServiceGateway).
 */
public interface BluetoothLeServiceGateway {

    /**
     * unload, initialize and close frame the gateway's use. Only initialize receives the
     * BluetoothDevice to work through, and it reports back with a boolean.
     */
    void unload();

    boolean initialize(BluetoothDevice device);

    void close();

    /**
     * Takes the message already encoded as bytes, with the Verb and Noun given beside it. No other
     * method here accepts raw bytes.
     */
    void sendRawMessage(long messageSequence, byte[] message, Verb verb, Noun noun, MessageResponseCallback messageResponseCallback);

    /**
     * Decides from a device, a manufacturer id and extra data whether this gateway accepts it,
     * answering with a boolean rather than a callback.
     */
    boolean isValid(BluetoothDevice device, int manufacturerId, byte[] additionalData);

    void setGatewayConnectionStateListener(GatewayConnectionStateListener listener);

    /**
     * The timeout form is the counterpart of disassociate below, which has the same parameter
     * shape.
     */
    void associate(Controller controller, MessageResponseCallback messageResponseCallback, int timeout);

    /**
     * This overload and the next take the same three types in swapped order, so which one runs
     * depends only on argument order at the call site.
     */
    void associate(Controller controller, MessageResponseCallback messageResponseCallback, ControlledAction controlledAction);

    void associate(Controller controller, ControlledAction controlledAction, MessageResponseCallback messageResponseCallback);

    void disassociate(Controller controller, MessageResponseCallback messageResponseCallback, int timeout);

    /**
     * The count call types its callback as CountMessageResponse, while readAssociation takes a raw
     * callback and a long index.
     */
    void countAssociations(long messageSequence, MessageResponseCallback<CountMessageResponse> messageResponseCallback);

    void readAllMicrocontrollersVersion(long messageSequence, MessageResponseCallback messageResponseCallback);

    void readAssociation(long messageSequence, long associationIndex, MessageResponseCallback messageResponseCallback);

    void deleteAllAssociations(long messageSequence, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);

    /**
     * ota takes only a timestamp and no callback. configureOTAMode answers through an
     * AcknowledgeMessageResponse callback.
     */
    void ota(long timeStamp);

    void configureOTAMode(long timeStamp, boolean isOTAMode, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);

    /**
     * readColor and readDim are the reads with raw callbacks. The setters white, rgb, rgbw, hscct
     * and dim take plain ints, state no range here and return no answer.
     */
    void readColor(long messageSequence, MessageResponseCallback messageResponseCallback);

    void white(long messageSequence, int white);

    void rgb(long messageSequence, int red, int green, int blue);

    void rgbw(long messageSequence, int red, int green, int blue, int white);

    void hscct(long messageSequence, int hue, int saturation, int cct);

    void readDim(long messageSequence, MessageResponseCallback messageResponseCallback);

    void dim(long messageSequence, int dim);

    /**
     * writeScene takes a SceneAction instead of a sequence or callback. insertScene,
     * updateSceneTransition and deleteScene each answer with an acknowledge callback.
     */
    void writeScene(Scene scene, BluetoothLeService.SceneAction sceneAction);

    void readScene(long messageSequence, long sceneIndex, MessageResponseCallback messageResponseCallback);

    void countScenes(long messageSequence, MessageResponseCallback<CountMessageResponse> messageResponseCallback);

    /**
     * Uses the same Map<Schedule, List<Item>> shape that insertSchedule takes, pairing each
     * schedule with its items.
     */
    void removeSchedule(Map<Schedule, List<Item>> schedulesToDeleteScenesMap, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);

    void ping(long messageSequence, MessageResponseCallback messageResponseCallback);

    /**
     * A single boolean switches power, with no callback to confirm it.
     */
    void power(long messageSequence, boolean powerFlag);

    void readMicrocontrollerVersion(int microcontrollerID, long messageSequence, MessageResponseCallback messageResponseCallback);

    /**
     * These three calls take no arguments and return nothing, so they carry no sequence value.
     */
    void setNetworkTime();

    void setFadeTime(long messageSequence, int time);

    void readFadeTime(long messageSequence, MessageResponseCallback messageResponseCallback);

    void syncNetwork();

    void requestNetworkStatus();

    /**
     * readIP and sendEnvironment are addressed by a Rab object rather than a sequence value.
     */
    void readIP(Rab rab, MessageResponseCallback<RabIPMessageResponse> messageResponseCallback);

    /**
     * The device UUID is passed as raw bytes here, while getVendor and getProductID take a
     * java.util.UUID.
     */
    void configureRab(long messageSequence, byte[] deviceUUID, int productID, String name, int timeZoneOffset);

    /**
     * listen and discover are boolean toggles with no callback.
     */
    void listen(boolean flag);

    void discover(boolean flag);

    void forceDisconnect(long messageSequence, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);

    void readTime(long messageSequence, MessageResponseCallback messageResponseCallback);

    void readDate(long messageSequence, MessageResponseCallback messageResponseCallback);

    void setDate(long messageSequence, Date localTime, MessageResponseCallback messageResponseCallback);

    void fanSpeed(long messageSequence, int action);

    void fanMode(long messageSequence, int action);

    void sendEnvironment(Rab rab, MessageResponseCallback messageResponseCallback);

    void scanWifi(long messageSequence, MessageResponseCallback messageResponseCallback);

    /**
     * countdown takes a command int, a time and a CountdownAction, and has no callback.
     */
    void countdown(long messageSequence, int cmd, int time, BluetoothLeService.CountdownAction action);

    void enableCandlelight(long messageSequence, boolean candlelightEnable, MessageResponseCallback messageResponseCallback);

    void readCandlelight(long messageSequence, MessageResponseCallback<ConfigurationMessageResponse> messageResponseCallback);

    /**
     * These two are the only methods here that return an int, so they answer synchronously.
     */
    int getVendor(UUID deviceUUID);

    int getProductID(UUID deviceUUID);

    /**
     * Neither claim call takes a callback. claim carries the user's UUID, and unclaim carries only
     * the sequence.
     */
    void unclaim(long messageSequence);

    void claim(long messageSequence, UUID userUuid);

    /**
     * getScheduleCount has the same signature as countSchedules below.
     */
    void getScheduleCount(long messageSequence, MessageResponseCallback<CountMessageResponse> messageResponseCallback);

    void deleteAllScenes(long messageSequence, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);

    void deleteSchedules(long messageSequence, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);

    void countSchedules(long messageSequence, MessageResponseCallback<CountMessageResponse> messageResponseCallback);

    void readSpeakerBTMode(long timeStamp, MessageResponseCallback<SpeakerModeMessageResponse> messageResponseCallback);

    void writeSpeakerBTPair(long timeStamp, int volume, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);

    void writeSpeakerBTModeConfig(long timeStamp, int mode, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);

    void readConfiguration(long timeStamp, int field, MessageResponseCallback<ConfigurationMessageResponse> messageResponseCallback);

    /**
     * Because the value bytes are varargs, field and callback must come before them. The signature
     * also allows a call with no value bytes.
     */
    void writeConfig(long timeStamp, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback, int field, byte ... value);

    void readMacAddress(long timeStamp, MessageResponseCallback<MacAddressMessageResponse> messageResponseCallback);

    void deleteAllGroupsOnDevice(long messageSequence, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);

    void getGroupCount(long messageSequence, MessageResponseCallback<CountMessageResponse> messageResponseCallback);

    /**
     * removeGroup, addDevicesToGroup and removeDevicesFromGroup take no group argument, only a
     * sequence value and, for the last two, a device list.
     */
    void removeGroup(long messageSequence);

    void addDevicesToGroup(long messageSequence, List<Device> devices, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);

    void removeDevicesFromGroup(long messageSequence, List<Device> devices, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);

    /**
     * Takes the sun configuration together with a flag marking it as the latest geofence, and
     * answers with an acknowledge callback.
     */
    void insertCurrentSunriseSunset(long messageSequence, SunConfiguration sunConfiguration, boolean isLatestGeofence, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);

    void sensorPhotocellSensitivity(long messageSequence, int sensitivity, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);

    void creeBacklightTone(long messageSequence, boolean tone, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);

    void creeBacklightOnOff(long messageSequence, boolean onOff, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);

    void creeBacklightDimming(long messageSequence, int value, int action, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);

    /**
     * The sensor reads answer with SensorMessageResponse, and the dimming and timer reads choose a
     * sensor by an int instance.
     */
    void readSensorSensitivity(long timeStamp, MessageResponseCallback<SensorMessageResponse> messageResponseCallback);

    void readSensorDimming(long timeStamp, int instance, MessageResponseCallback<SensorMessageResponse> messageResponseCallback);

    void readSensorTimer(long timeStamp, int instance, MessageResponseCallback<SensorMessageResponse> messageResponseCallback);

    void insertDimmingTable(long timeStamp, int startLevel, int fullOnLevel, int fadeTime, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);

    /**
     * sensorMode and sensorDaylightMode take enums declared in BluetoothLeService rather than
     * ints.
     */
    void sensorMode(long timeStamp, BluetoothLeService.EatonSensorMode mode, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);

    void sensorSensitivity(long timeStamp, int sensitivity, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);

    /**
     * The occupancy, vacancy and fade times are plain ints with no unit or range given here.
     */
    void sensorTimer(long timeStamp, int instance, int occupancyTime, int vacancyTime, int fadeTime, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);

    void sensorCCT(long timeStamp, int instance, int dimmingLevel, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);

    void sensorDaylightMode(long timeStamp, BluetoothLeService.SensorDaylightMode mode, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);

    void readSchedule(long messageSequence, long index, MessageResponseCallback messageResponseCallback);

    void insertScene(Scene scene, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);

    /**
     * The callback sits second, between the schedule map and the sunrise, vendor and sunset
     * arguments, with a single Schedule last.
     */
    void insertSchedule(Map<Schedule, List<Item>> schedulesToCreateScenesMap, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback, boolean sunriseSchedulesEnabled, long vendorId, boolean sunsetSchedulesEnabled, Schedule schedule);

    void readRabStatus(long messageSequence, MessageResponseCallback messageResponseCallback);

    void deleteScene(long messageSequence, List<SceneMember> sceneMembersToPreventBulbDuplication, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);

    void updateSceneTransition(Scene scene, Transition transition, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);


    /**
     * Cancels a running data stream. Gateways without data streams answer FAIL.
     */
    default void cancelDataStream(long targetId, MessageResponseCallback callback) {
        // A null callback makes this a no-op. Otherwise the callback ends once with a null
        // response and FAIL, so receivers must accept a null response.
        if (callback != null) {
            callback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * Sets the dim level of a sensor slot. Gateways that do not reach sensors answer FAIL.
     */
    default void sensorDimming(long nodeID, int slot, int value, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Unlike cancelDataStream, the failure carries a non-null AcknowledgeMessageResponse
        // holding FAIL, so typed callers can read the code from the response too.
        if (callback != null) {
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }
}
