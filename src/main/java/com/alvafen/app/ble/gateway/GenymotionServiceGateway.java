/*
 * Answers the whole gateway interface on an emulator without touching Bluetooth. Connection calls
 * drive the stored listener through connecting then connected, or disconnecting then disconnected,
 * with a short pause between the two events. Apart from removeGroup, which broadcasts an action,
 * each request either invokes its callback at once with MessageResponseCode.SUCCESS and a fixed
 * response, or does nothing. Callbacks run synchronously on the caller's thread before the method
 * returns. Apart from the listener nothing is stored, so a write is never reflected by a later
 * read. The listener must be set through setGatewayConnectionStateListener before initialize or
 * unload, and the factory does this.
 */
package com.alvafen.app.ble.gateway;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.BluetoothLeServiceActionParam;
import com.alvafen.app.ble.BluetoothLeServiceGateway;
import com.alvafen.app.ble.GatewayConnectionStateListener;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.ConfigurationMessageResponse;
import com.alvafen.app.ble.response.CountMessageResponse;
import com.alvafen.app.ble.response.MacAddressMessageResponse;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.PingMessageResponse;
import com.alvafen.app.ble.response.RabIPMessageResponse;
import com.alvafen.app.ble.response.ReadDateMessageResponse;
import com.alvafen.app.ble.response.ReadTimeMessageResponse;
import com.alvafen.app.ble.response.SensorMessageResponse;
import com.alvafen.app.ble.response.SpeakerModeMessageResponse;
import com.alvafen.app.ble.response.dimming.FadeTimeMessageResponse;
import com.alvafen.domain.ControlledAction;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Device;
import com.alvafen.domain.Item;
import com.alvafen.domain.Rab;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.Transition;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.utilities.misc.ThreadUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.androidannotations.annotations.EBean;

/**
 * Singleton scope gives one instance per process, held by GenymotionServiceGateway_, so the
 * listener field below is shared by every user of the gateway.
 */
@EBean(scope = EBean.Scope.Singleton)
public class GenymotionServiceGateway implements BluetoothLeServiceGateway {

    /**
     * Set only through setGatewayConnectionStateListener and read without a null check by
     * initialize and unload, so it must be set before either of them is called.
     */
    private GatewayConnectionStateListener listener;

    /**
     * Reports disconnecting, waits about 100 ms on the calling thread, then reports disconnected;
     * both listener calls finish before the method returns.
     */
    @Override
    public void unload()  {

        listener.onDisconnecting();

        // The pause separates the two events in time; without it the listener would receive them
        // back to back.
        ThreadUtils.sleepInMillis(100);

        listener.onDisconnected();
    }

    /**
     * Ignores the device and always succeeds: it reports connecting, blocks about 100 ms, reports
     * connected and returns true, so a call from the main thread holds that thread for the pause.
     */
    @Override
    public boolean initialize(BluetoothDevice device) {

        listener.onConnecting();

        ThreadUtils.sleepInMillis(100);

        listener.onConnected();

        return true;
    }

    /**
     * Sends no listener events; only unload produces the disconnect sequence.
     */
    @Override
    public void close() {

    }

    /**
     * Drops the bytes and does not invoke the callback, so a raw-message caller gets no reply.
     */
    @Override
    public void sendRawMessage(long messageSequence, byte[] message, Verb verb, Noun noun, MessageResponseCallback messageResponseCallback) {

    }

    /**
     * Returns true for every device, manufacturer id and advertisement payload, so any scanned
     * device passes this check.
     */
    @Override
    public boolean isValid(BluetoothDevice device, int manufacturerId, byte[] additionalData) {

        return true;
    }

    @Override
    public void setGatewayConnectionStateListener(GatewayConnectionStateListener listener) {

        this.listener = listener;
    }

    /**
     * The three associate overloads and disassociate all end at once with SUCCESS and an anonymous
     * MessageResponse subclass that adds no members, so the controller, timeout and action
     * arguments have no effect.
     */
    @Override
    public void associate(Controller controller, MessageResponseCallback messageResponseCallback, int timeout) {

        messageResponseCallback.onMessageEnd(new MessageResponse() {}, MessageResponseCode.SUCCESS);
    }

    @Override
    public void associate(Controller controller, MessageResponseCallback messageResponseCallback, ControlledAction controlledAction) {

        messageResponseCallback.onMessageEnd(new MessageResponse() {}, MessageResponseCode.SUCCESS);
    }

    @Override
    public void associate(Controller controller, ControlledAction controlledAction, MessageResponseCallback messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new MessageResponse() {}, MessageResponseCode.SUCCESS);
    }

    @Override
    public void disassociate(Controller controller, MessageResponseCallback messageResponseCallback, int timeout) {

        messageResponseCallback.onMessageEnd(new MessageResponse() {}, MessageResponseCode.SUCCESS);
    }

    /**
     * Replies with the same fixed CountMessageResponse on every call whatever the sequence number;
     * countScenes, getScheduleCount and countSchedules follow this pattern with their own
     * constants.
     */
    @Override
    public void countAssociations(long messageSequence, MessageResponseCallback<CountMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new CountMessageResponse(0, 4), MessageResponseCode.SUCCESS);
    }

    @Override
    public void readAllMicrocontrollersVersion(long messageSequence, MessageResponseCallback messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new MessageResponse() {}, MessageResponseCode.SUCCESS);
    }

    /**
     * Any index gets a bare acknowledgement, so a caller receives an AcknowledgeMessageResponse
     * rather than association content.
     */
    @Override
    public void readAssociation(long messageSequence, long associationIndex, MessageResponseCallback messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
    }

    /**
     * Acknowledges at once; there is no stored association list for it to clear.
     */
    @Override
    public void deleteAllAssociations(long messageSequence, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    /**
     * Takes no callback, so nothing is reported back.
     */
    @Override
    public void ota(long timeStamp) {

    }

    /**
     * Acknowledges whichever mode flag is given; the flag is not stored.
     */
    @Override
    public void configureOTAMode(long timeStamp, boolean isOTAMode, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    /**
     * Does not invoke its callback, as with readDim, readScene and the other empty read methods
     * further down.
     */
    @Override
    public void readColor(long messageSequence, MessageResponseCallback messageResponseCallback) {

    }

    /**
     * The colour and level commands white, rgb, rgbw, hscct and dim are accepted and dropped, so
     * readColor and readDim have nothing to echo back.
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

    @Override
    public void readDim(long messageSequence, MessageResponseCallback messageResponseCallback) {

    }

    @Override
    public void dim(long messageSequence, int dim) {

    }

    /**
     * Does nothing for either scene action, whereas insertScene below acknowledges.
     */
    @Override
    public void writeScene(Scene scene, BluetoothLeService.SceneAction sceneAction) {

    }

    @Override
    public void readScene(long messageSequence, long sceneIndex, MessageResponseCallback messageResponseCallback) {

    }

    /**
     * Ignores the sequence number and returns its own fixed count values on every call.
     */
    @Override
    public void countScenes(long messageSequence, MessageResponseCallback<CountMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new CountMessageResponse(0, 10), MessageResponseCode.SUCCESS);
    }

    /**
     * The schedule-to-items map is never read, so an empty or null map still yields SUCCESS.
     */
    @Override
    public void removeSchedule(Map<Schedule, List<Item>> schedulesToDeleteScenesMap, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
    }

    /**
     * Builds the PingMessageResponse from fixed constructor values, so every ping reports the same
     * result.
     */
    @Override
    public void ping(long messageSequence, MessageResponseCallback messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new PingMessageResponse(1, 2, 0, 0, 0, 0) {}, MessageResponseCode.SUCCESS);
    }

    @Override
    public void power(long messageSequence, boolean powerFlag) {

    }

    /**
     * Any microcontroller id gets the same memberless anonymous response that
     * readAllMicrocontrollersVersion returns.
     */
    @Override
    public void readMicrocontrollerVersion(int microcontrollerID, long messageSequence, MessageResponseCallback messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new MessageResponse() {}, MessageResponseCode.SUCCESS);
    }

    @Override
    public void setNetworkTime() {

    }

    /**
     * The time is dropped, so readFadeTime keeps returning its fixed values whatever was set here.
     */
    @Override
    public void setFadeTime(long messageSequence, int time) {

    }

    /**
     * Fixed constructor values on every call; they do not track setFadeTime.
     */
    @Override
    public void readFadeTime(long messageSequence, MessageResponseCallback messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new FadeTimeMessageResponse(39000, 5000) {}, MessageResponseCode.SUCCESS);
    }

    @Override
    public void syncNetwork() {

    }

    @Override
    public void requestNetworkStatus() {

    }

    /**
     * The Rab is never read, so any argument, null included, yields the same fixed address string.
     */
    @Override
    public void readIP(Rab rab, MessageResponseCallback<RabIPMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new RabIPMessageResponse("1.2.3.4"), MessageResponseCode.SUCCESS);
    }

    /**
     * Accepts the UUID, product id, name and offset and discards them without any reply.
     */
    @Override
    public void configureRab(long messageSequence, byte[] deviceUUID, int productID, String name, int timeZoneOffset) {

    }

    @Override
    public void listen(boolean flag) {

    }

    @Override
    public void discover(boolean flag) {

    }

    /**
     * Acknowledges but, unlike unload, sends no listener events, so the connection state seen
     * through the listener does not change.
     */
    @Override
    public void forceDisconnect(long messageSequence, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    /**
     * Same fixed time fields on every call; setDate does not change them.
     */
    @Override
    public void readTime(long messageSequence, MessageResponseCallback messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new ReadTimeMessageResponse(6, 8, 2, 3, 1) {}, MessageResponseCode.SUCCESS);
    }

    /**
     * Fixed date fields that stay the same after setDate, which only acknowledges.
     */
    @Override
    public void readDate(long messageSequence, MessageResponseCallback messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new ReadDateMessageResponse(2999, 5, 29) {}, MessageResponseCode.SUCCESS);
    }

    /**
     * The Date is never read, so a null date still yields SUCCESS.
     */
    @Override
    public void setDate(long messageSequence, Date localTime, MessageResponseCallback messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    @Override
    public void fanSpeed(long messageSequence, int action) {

    }

    @Override
    public void fanMode(long messageSequence, int action) {

    }

    /**
     * Acknowledges for any Rab, null included, since the argument is never read.
     */
    @Override
    public void sendEnvironment(Rab rab, MessageResponseCallback messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    /**
     * Reports SUCCESS with an anonymous MessageResponse subclass that adds no members of its own.
     */
    @Override
    public void scanWifi(long messageSequence, MessageResponseCallback messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new MessageResponse() {}, MessageResponseCode.SUCCESS);
    }

    @Override
    public void countdown(long messageSequence, int cmd, int time, BluetoothLeService.CountdownAction action) {

    }

    /**
     * Does not invoke its callback, and readCandlelight keeps returning its fixed value whatever
     * flag is passed here.
     */
    @Override
    public void enableCandlelight(long messageSequence, boolean candlelightEnable, MessageResponseCallback messageResponseCallback) {

    }

    /**
     * Builds the same ConfigurationMessageResponse value that readConfiguration returns,
     * independent of enableCandlelight.
     */
    @Override
    public void readCandlelight(long messageSequence, MessageResponseCallback<ConfigurationMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new ConfigurationMessageResponse(0), MessageResponseCode.SUCCESS);
    }

    /**
     * Every UUID, null included since it is never read, maps to 0; getProductID below does the
     * same, so all devices look identical to vendor and product checks.
     */
    @Override
    public int getVendor(UUID deviceUUID) {

        return 0;
    }

    @Override
    public int getProductID(UUID deviceUUID) {

        return 0;
    }

    @Override
    public void unclaim(long messageSequence) {

    }

    /**
     * The user UUID is ignored and nothing is reported.
     */
    @Override
    public void claim(long messageSequence, UUID userUuid) {

    }

    /**
     * Answers at once with a fixed value that differs from the one countSchedules returns, so the
     * two counts do not match.
     */
    @Override
    public void getScheduleCount(long messageSequence, MessageResponseCallback<CountMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new CountMessageResponse(0, 7), MessageResponseCode.SUCCESS);
    }

    /**
     * Unlike deleteSchedules just below, sends no acknowledgement, so its callback is never
     * reached.
     */
    @Override
    public void deleteAllScenes(long messageSequence, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

    }

    @Override
    public void deleteSchedules(long messageSequence, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
    }

    @Override
    public void countSchedules(long messageSequence, MessageResponseCallback<CountMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new CountMessageResponse(0, 10), MessageResponseCode.SUCCESS);
    }

    /**
     * Fixed mode value on every call; writeSpeakerBTModeConfig does not change it.
     */
    @Override
    public void readSpeakerBTMode(long timeStamp, MessageResponseCallback<SpeakerModeMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new SpeakerModeMessageResponse(0), MessageResponseCode.SUCCESS);
    }

    @Override
    public void writeSpeakerBTPair(long timeStamp, int volume, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    @Override
    public void writeSpeakerBTModeConfig(long timeStamp, int mode, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    /**
     * Every field number gets the same ConfigurationMessageResponse, so reads of different fields
     * cannot be told apart.
     */
    @Override
    public void readConfiguration(long timeStamp, int field, MessageResponseCallback<ConfigurationMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new ConfigurationMessageResponse(0), MessageResponseCode.SUCCESS);
    }

    /**
     * The varargs payload is never read, so an empty or null value is acknowledged like any other.
     */
    @Override
    public void writeConfig(long timeStamp, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback, int field, byte ... value) {

        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    /**
     * Replies with the same fixed address string on every call.
     */
    @Override
    public void readMacAddress(long timeStamp, MessageResponseCallback<MacAddressMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new MacAddressMessageResponse(""), MessageResponseCode.SUCCESS);
    }

    @Override
    public void deleteAllGroupsOnDevice(long messageSequence, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

    }

    /**
     * Unlike the other count methods here, never calls its callback.
     */
    @Override
    public void getGroupCount(long messageSequence, MessageResponseCallback<CountMessageResponse> messageResponseCallback) {

    }

    /**
     * Reports through a broadcast action instead of a callback: the passed value is stored under
     * the group-id parameter key and ON_GROUP_REMOVED is sent, so receivers of that action take it
     * as the id of the removed group.
     */
    @Override
    public void removeGroup(long messageSequence) {

        Bundle bundle = new Bundle();

        bundle.putLong(BluetoothLeServiceActionParam.INSTANCE.getGROUP_ID(), messageSequence);

        BluetoothLeServiceAction.ON_GROUP_REMOVED.send(bundle);
    }

    /**
     * Neither this nor removeDevicesFromGroup reads the device list or calls its callback.
     */
    @Override
    public void addDevicesToGroup(long messageSequence, List<Device> devices, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

    }

    @Override
    public void removeDevicesFromGroup(long messageSequence, List<Device> devices, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

    }

    /**
     * Neither stores the sun configuration nor calls its callback.
     */
    @Override
    public void insertCurrentSunriseSunset(long messageSequence, SunConfiguration sunConfiguration, boolean isLatestGeofence, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

    }

    /**
     * The photocell, Cree backlight and sensor setters from here through sensorDaylightMode all
     * acknowledge SUCCESS at once and keep no value, so later sensor reads do not reflect them.
     */
    @Override
    public void sensorPhotocellSensitivity(long messageSequence, int sensitivity, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    @Override
    public void creeBacklightTone(long messageSequence, boolean tone, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    @Override
    public void creeBacklightOnOff(long messageSequence, boolean onOff, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    @Override
    public void creeBacklightDimming(long messageSequence, int value, int action, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    /**
     * The builder is used with no setters called, so the response holds only the builder's
     * defaults; readSensorDimming and readSensorTimer do the same for any instance.
     */
    @Override
    public void readSensorSensitivity(long timeStamp, MessageResponseCallback<SensorMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new SensorMessageResponse.SensorMessageBuilder().build(), MessageResponseCode.SUCCESS);
    }

    @Override
    public void readSensorDimming(long timeStamp, int instance, MessageResponseCallback<SensorMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new SensorMessageResponse.SensorMessageBuilder().build(), MessageResponseCode.SUCCESS);
    }

    @Override
    public void readSensorTimer(long timeStamp, int instance, MessageResponseCallback<SensorMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new SensorMessageResponse.SensorMessageBuilder().build(), MessageResponseCode.SUCCESS);
    }

    /**
     * No range check is made, so negative or out-of-order levels and fade times are acknowledged
     * too.
     */
    @Override
    public void insertDimmingTable(long timeStamp, int startLevel, int fullOnLevel, int fadeTime, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    @Override
    public void sensorMode(long timeStamp, BluetoothLeService.EatonSensorMode mode, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    @Override
    public void sensorSensitivity(long timeStamp, int sensitivity, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    @Override
    public void sensorTimer(long timeStamp, int instance, int occupancyTime, int vacancyTime, int fadeTime, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    @Override
    public void sensorCCT(long timeStamp, int instance, int dimmingLevel, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    @Override
    public void sensorDaylightMode(long timeStamp, BluetoothLeService.SensorDaylightMode mode, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    /**
     * Like readAssociation, answers any index with a bare acknowledgement instead of schedule
     * content.
     */
    @Override
    public void readSchedule(long messageSequence, long index, MessageResponseCallback messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
    }

    /**
     * Acknowledges the scene without storing it, while writeScene above does nothing.
     */
    @Override
    public void insertScene(Scene scene, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS){}, MessageResponseCode.SUCCESS);
    }

    /**
     * None of the arguments except the callback is read, so null maps or a null schedule still
     * yield SUCCESS.
     */
    @Override
    public void insertSchedule(Map<Schedule, List<Item>> schedulesToCreateScenesMap, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback, boolean sunriseSchedulesEnabled, long vendorId, boolean sunsetSchedulesEnabled, Schedule schedule) {

        messageResponseCallback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
    }

    /**
     * Returns a memberless anonymous MessageResponse, the same as scanWifi.
     */
    @Override
    public void readRabStatus(long messageSequence, MessageResponseCallback messageResponseCallback) {

        messageResponseCallback.onMessageEnd(new MessageResponse() {}, MessageResponseCode.SUCCESS);
    }

    /**
     * The scene-member list is ignored and the callback is not called.
     */
    @Override
    public void deleteScene(long messageSequence, List<SceneMember> sceneMembersToPreventBulbDuplication, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

    }

    /**
     * The callback is not called, so a transition update gets no acknowledgement.
     */
    @Override
    public void updateSceneTransition(Scene scene, Transition transition, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

    }
}
