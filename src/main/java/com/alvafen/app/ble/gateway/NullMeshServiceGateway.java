/*
 * Stands in for a real mesh gateway by answering each call of BluetoothLeServiceGateway without
 * sending anything. Methods that take a MessageResponseCallback end it at once, on the calling
 * thread, with MessageResponseCode.FAIL. Callbacks typed for AcknowledgeMessageResponse receive a
 * response object built with FAIL; every other callback receives a null response. Methods without
 * a callback return with no effect, the boolean checks return false and the two id lookups return
 * 0. No state is kept, so calls may come in any order and any number of times.
 */
package com.alvafen.app.ble.gateway;

import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeServiceGateway;
import com.alvafen.app.ble.GatewayConnectionStateListener;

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
 * A gateway that reaches no device: commands go nowhere, requests end in FAIL, nothing is valid
 * and nothing connects. Gateways that handle only a few commands (RabGateway) extend it.
 */
public class NullMeshServiceGateway implements BluetoothLeServiceGateway {

    /**
     * Nothing is held, so there is nothing to release; unload may be called before initialize or
     * without it.
     */
    @Override
    public void unload() {
    }

    /**
     * The device is never read, so any device, null included, gets the same answer.
     */
    @Override
    public boolean initialize(BluetoothDevice device) {
        // Initialization is reported as failed for every device.
        return false;
    }

    /**
     * Like unload, this leaves nothing open, so repeated calls are harmless.
     */
    @Override
    public void close() {
    }

    /**
     * The message bytes, verb, noun and sequence are ignored; only the callback is touched, so a
     * raw send never reaches a device.
     */
    @Override
    public void sendRawMessage(long messageSequence, byte[] message, Verb verb, Noun noun, MessageResponseCallback messageResponseCallback) {
        // A caller may pass a null callback when it wants no answer; this check skips the call
        // instead of throwing a NullPointerException, and the same guard recurs in each callback
        // method below.
        if (messageResponseCallback != null) {
            // The end arrives before sendRawMessage returns and carries no response object, so a
            // callback must look at the code before it reads the response.
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * The device, manufacturer id and advertising data are never read; returning false means this
     * gateway accepts no scanned device.
     */
    @Override
    public boolean isValid(BluetoothDevice device, int manufacturerId, byte[] additionalData) {
        return false;
    }

    /**
     * The listener is dropped, so none of its four connection events is ever raised through this
     * gateway.
     */
    @Override
    public void setGatewayConnectionStateListener(GatewayConnectionStateListener listener) {
    }

    /**
     * The three associate overloads differ only in their arguments; each ignores the controller
     * and the timeout or controlled action and ends with FAIL and a null response.
     */
    @Override
    public void associate(Controller controller, MessageResponseCallback messageResponseCallback, int timeout) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    @Override
    public void associate(Controller controller, MessageResponseCallback messageResponseCallback, ControlledAction controlledAction) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    @Override
    public void associate(Controller controller, ControlledAction controlledAction, MessageResponseCallback messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * The timeout is not waited out: the failure is reported at once, before disassociate returns.
     */
    @Override
    public void disassociate(Controller controller, MessageResponseCallback messageResponseCallback, int timeout) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * A count request gets a null CountMessageResponse, so a callback reading the count must check
     * the code first.
     */
    @Override
    public void countAssociations(long messageSequence, MessageResponseCallback<CountMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * No microcontroller is asked; the version read fails at once with no response.
     */
    @Override
    public void readAllMicrocontrollersVersion(long messageSequence, MessageResponseCallback messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * The association index is not range-checked; any value, negative included, ends the same way.
     */
    @Override
    public void readAssociation(long messageSequence, long associationIndex, MessageResponseCallback messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * Unlike the reads above, this delete hands over an AcknowledgeMessageResponse built with
     * FAIL, so the response object carries the failure as well as the code argument.
     */
    @Override
    public void deleteAllAssociations(long messageSequence, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    /**
     * Starts no update and reports nothing; the time stamp is ignored.
     */
    @Override
    public void ota(long timeStamp) {
    }

    /**
     * Whether OTA mode is being turned on or off, the answer is the same FAIL acknowledgement.
     */
    @Override
    public void configureOTAMode(long timeStamp, boolean isOTAMode, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    /**
     * A color read ends with FAIL and a null response; no color values are available.
     */
    @Override
    public void readColor(long messageSequence, MessageResponseCallback messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * The color setters white, rgb, rgbw and hscct take no callback, so their values are dropped
     * with no sign of failure; channel values are not range-checked.
     */
    @Override
    public void white(long messageSequence, int white) {
    }

    @Override
    public void rgb(long messageSequence, int red, int green, int blue) {
    }

    @Override
    public void rgbw(long messageSequence, int red, int green, int blue, int white) {
    }

    @Override
    public void hscct(long messageSequence, int hue, int saturation, int cct) {
    }

    /**
     * readDim ends with FAIL and a null response, whereas dim below gives no answer at all.
     */
    @Override
    public void readDim(long messageSequence, MessageResponseCallback messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * The dim level is dropped, so a readDim afterwards still has nothing to report.
     */
    @Override
    public void dim(long messageSequence, int dim) {
    }

    /**
     * The scene and the scene action are ignored and nothing is written; with no callback, the
     * caller gets no failure either.
     */
    @Override
    public void writeScene(Scene scene, BluetoothLeService.SceneAction sceneAction) {
    }

    /**
     * The scene index is not checked; every index gives FAIL with a null response.
     */
    @Override
    public void readScene(long messageSequence, long sceneIndex, MessageResponseCallback messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * Like countAssociations, a scene count fails with a null CountMessageResponse.
     */
    @Override
    public void countScenes(long messageSequence, MessageResponseCallback<CountMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * The map of schedules to items is not read, so a null or empty map gets the same FAIL
     * acknowledgement as a full one.
     */
    @Override
    public void removeSchedule(Map<Schedule, List<Item>> schedulesToDeleteScenesMap, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    /**
     * A ping fails at once, so code that uses ping to test reachability sees this gateway as
     * unreachable.
     */
    @Override
    public void ping(long messageSequence, MessageResponseCallback messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * The power flag is dropped; on and off requests both have no effect.
     */
    @Override
    public void power(long messageSequence, boolean powerFlag) {
    }

    /**
     * The microcontroller id is not checked; every id fails with a null response.
     */
    @Override
    public void readMicrocontrollerVersion(int microcontrollerID, long messageSequence, MessageResponseCallback messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * setNetworkTime, syncNetwork and requestNetworkStatus take no arguments, change nothing and
     * raise no event.
     */
    @Override
    public void setNetworkTime() {
    }

    /**
     * The fade time is not stored, so readFadeTime cannot return it.
     */
    @Override
    public void setFadeTime(long messageSequence, int time) {
    }

    /**
     * Ends with FAIL and a null response whatever setFadeTime was given before.
     */
    @Override
    public void readFadeTime(long messageSequence, MessageResponseCallback messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    @Override
    public void syncNetwork() {
    }

    @Override
    public void requestNetworkStatus() {
    }

    /**
     * The Rab is not read, so a null Rab is accepted; the RabIPMessageResponse passed on is null.
     */
    @Override
    public void readIP(Rab rab, MessageResponseCallback<RabIPMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * The device UUID bytes, product id, name and time zone offset are ignored; no configuration
     * is sent and no error is raised.
     */
    @Override
    public void configureRab(long messageSequence, byte[] deviceUUID, int productID, String name, int timeZoneOffset) {
    }

    /**
     * The listen and discover flags are ignored, so turning either on starts nothing.
     */
    @Override
    public void listen(boolean flag) {
    }

    @Override
    public void discover(boolean flag) {
    }

    /**
     * There is no connection to drop; the acknowledgement carries FAIL.
     */
    @Override
    public void forceDisconnect(long messageSequence, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    /**
     * readTime and readDate each end with FAIL and a null response.
     */
    @Override
    public void readTime(long messageSequence, MessageResponseCallback messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    @Override
    public void readDate(long messageSequence, MessageResponseCallback messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * Though a write, this passes a null response rather than an acknowledgement, since its
     * callback is not typed for AcknowledgeMessageResponse; the local time is not read.
     */
    @Override
    public void setDate(long messageSequence, Date localTime, MessageResponseCallback messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * fanSpeed and fanMode ignore their action codes and report nothing.
     */
    @Override
    public void fanSpeed(long messageSequence, int action) {
    }

    @Override
    public void fanMode(long messageSequence, int action) {
    }

    /**
     * The Rab is not read, so null is accepted; the callback gets FAIL with a null response.
     */
    @Override
    public void sendEnvironment(Rab rab, MessageResponseCallback messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * The Wi-Fi scan fails at once, so no network list is ever delivered.
     */
    @Override
    public void scanWifi(long messageSequence, MessageResponseCallback messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * The command, time and countdown action are all ignored.
     */
    @Override
    public void countdown(long messageSequence, int cmd, int time, BluetoothLeService.CountdownAction action) {
    }

    /**
     * Like setDate, a write that ends with a null response; the enable flag is not read.
     */
    @Override
    public void enableCandlelight(long messageSequence, boolean candlelightEnable, MessageResponseCallback messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * The ConfigurationMessageResponse passed on is null.
     */
    @Override
    public void readCandlelight(long messageSequence, MessageResponseCallback<ConfigurationMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * Returns 0 for any UUID, null included, since the UUID is never read.
     */
    @Override
    public int getVendor(UUID deviceUUID) {
        return 0;
    }

    /**
     * The product lookup answers 0 in the same way, so both lookups give the same value for every
     * device.
     */
    @Override
    public int getProductID(UUID deviceUUID) {
        return 0;
    }

    /**
     * unclaim and claim send nothing; the user UUID is ignored.
     */
    @Override
    public void unclaim(long messageSequence) {
    }

    @Override
    public void claim(long messageSequence, UUID userUuid) {
    }

    /**
     * getScheduleCount and countSchedules both end with FAIL and a null CountMessageResponse.
     */
    @Override
    public void getScheduleCount(long messageSequence, MessageResponseCallback<CountMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * deleteAllScenes and deleteSchedules both hand over a FAIL acknowledgement.
     */
    @Override
    public void deleteAllScenes(long messageSequence, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    @Override
    public void deleteSchedules(long messageSequence, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    @Override
    public void countSchedules(long messageSequence, MessageResponseCallback<CountMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * The SpeakerModeMessageResponse passed on is null.
     */
    @Override
    public void readSpeakerBTMode(long timeStamp, MessageResponseCallback<SpeakerModeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * The volume is ignored; pairing fails with a FAIL acknowledgement.
     */
    @Override
    public void writeSpeakerBTPair(long timeStamp, int volume, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    /**
     * The mode value is not checked; the answer is the same FAIL acknowledgement.
     */
    @Override
    public void writeSpeakerBTModeConfig(long timeStamp, int mode, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    /**
     * The field number is not checked; every field read ends with a null
     * ConfigurationMessageResponse.
     */
    @Override
    public void readConfiguration(long timeStamp, int field, MessageResponseCallback<ConfigurationMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * The varargs value may be empty or null, since it is never read.
     */
    @Override
    public void writeConfig(long timeStamp, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback, int field, byte ... value) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    /**
     * The MacAddressMessageResponse passed on is null.
     */
    @Override
    public void readMacAddress(long timeStamp, MessageResponseCallback<MacAddressMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * Group deletion fails with a FAIL acknowledgement; no group is touched.
     */
    @Override
    public void deleteAllGroupsOnDevice(long messageSequence, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    /**
     * The group count fails with a null CountMessageResponse.
     */
    @Override
    public void getGroupCount(long messageSequence, MessageResponseCallback<CountMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * No callback here, so removing a group fails silently.
     */
    @Override
    public void removeGroup(long messageSequence) {
    }

    /**
     * The device list is not iterated, so null or empty lists behave like full ones.
     */
    @Override
    public void addDevicesToGroup(long messageSequence, List<Device> devices, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    @Override
    public void removeDevicesFromGroup(long messageSequence, List<Device> devices, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    /**
     * The sun configuration and the geofence flag are ignored.
     */
    @Override
    public void insertCurrentSunriseSunset(long messageSequence, SunConfiguration sunConfiguration, boolean isLatestGeofence, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    /**
     * The sensitivity is not range-checked before the FAIL acknowledgement.
     */
    @Override
    public void sensorPhotocellSensitivity(long messageSequence, int sensitivity, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    /**
     * The three backlight methods ignore tone, on/off, value and action alike and end with a FAIL
     * acknowledgement.
     */
    @Override
    public void creeBacklightTone(long messageSequence, boolean tone, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    @Override
    public void creeBacklightOnOff(long messageSequence, boolean onOff, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    @Override
    public void creeBacklightDimming(long messageSequence, int value, int action, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    /**
     * The three sensor reads end with a null SensorMessageResponse; the instance argument of the
     * last two is ignored.
     */
    @Override
    public void readSensorSensitivity(long timeStamp, MessageResponseCallback<SensorMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    @Override
    public void readSensorDimming(long timeStamp, int instance, MessageResponseCallback<SensorMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    @Override
    public void readSensorTimer(long timeStamp, int instance, MessageResponseCallback<SensorMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * The start, full-on and fade values are not compared or checked.
     */
    @Override
    public void insertDimmingTable(long timeStamp, int startLevel, int fullOnLevel, int fadeTime, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    /**
     * The five sensor writes from here on ignore mode, sensitivity, instance and timings and end
     * with a FAIL acknowledgement.
     */
    @Override
    public void sensorMode(long timeStamp, BluetoothLeService.EatonSensorMode mode, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    @Override
    public void sensorSensitivity(long timeStamp, int sensitivity, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    @Override
    public void sensorTimer(long timeStamp, int instance, int occupancyTime, int vacancyTime, int fadeTime, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    @Override
    public void sensorCCT(long timeStamp, int instance, int dimmingLevel, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    @Override
    public void sensorDaylightMode(long timeStamp, BluetoothLeService.SensorDaylightMode mode, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    /**
     * The schedule index is not checked; the response is null.
     */
    @Override
    public void readSchedule(long messageSequence, long index, MessageResponseCallback messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * The scene is not read, so a null scene is accepted.
     */
    @Override
    public void insertScene(Scene scene, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    /**
     * The schedule map, the sunrise and sunset flags, the vendor id and the schedule are all
     * ignored.
     */
    @Override
    public void insertSchedule(Map<Schedule, List<Item>> schedulesToCreateScenesMap, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback, boolean sunriseSchedulesEnabled, long vendorId, boolean sunsetSchedulesEnabled, Schedule schedule) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    /**
     * The status read ends with FAIL and a null response.
     */
    @Override
    public void readRabStatus(long messageSequence, MessageResponseCallback messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    /**
     * The list of scene members is not read; null or empty is accepted.
     */
    @Override
    public void deleteScene(long messageSequence, List<SceneMember> sceneMembersToPreventBulbDuplication, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

    /**
     * Neither the scene nor the transition is read before the FAIL acknowledgement.
     */
    @Override
    public void updateSceneTransition(Scene scene, Transition transition, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        if (messageResponseCallback != null) {
            messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL);
        }
    }

}
