/*
 * Carries out lighting, group, scene and schedule requests for RAB locations by passing them to
 * the application's changes service or by broadcasting an event, rather than building mesh
 * messages itself. Dim, power and colour changes are wrapped in closures and handed to a
 * throttler, built with a delay of 500, along with the device id and command type, so the
 * throttler decides when they run. Each closure looks up the operable item in the session's
 * current location only when it runs. Candlelight, group and schedule requests report success to
 * their callback right away, without waiting for any outcome.
 */
package com.alvafen.app.ble.gateway.rab;

import android.os.Bundle;
import android.util.Log;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.BluetoothLeServiceActionParam;
import com.alvafen.app.ble.gateway.NullMeshServiceGateway;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.common.ThrottlerManager;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Device;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.domain.schedule.Schedule;
import com.google.common.collect.Lists;

import com.google.common.primitives.Shorts;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class RabGateway extends NullMeshServiceGateway {
    private static final String TAG = RabGateway.class.getSimpleName();

    private static final int RAB_DEFAULT_DELAY = 500;
    /**
     * Appended as the last parameter of rgb and white updates; rgbw and hscct do not include it.
     */
    private static int DEFAULT_CHANNEL = 0;

    @App protected AviOnApplication application;
    @Bean protected AviOnSession session;

    /**
     * This one throttler is shared by every throttled command of the singleton.
     */
    private ThrottlerManager throttlerManager = new ThrottlerManager(RAB_DEFAULT_DELAY);

    //region Change value

    /**
     * Dim value
     */
    @Override public void dim(long deviceId, int value) {
        // The device id and value are captured now, but the item lookup and the dim call happen
        // whenever the throttler runs the closure.
        this.throttlerManager.throttling(deviceId, BluetoothLeService.CommandType.DIM,  () -> {
            AviOnLogger.i(TAG, "Change dim for device " + deviceId + " to " + value);
            OperableItem operableItem = session.getCurrentLocation().getOperableItem(deviceId);
            application.getChangesService().dimOperableItem(operableItem, value);
        });
    }

    /**
     * Power value
     */
    @Override public void power(long deviceId, boolean powerStatus) {
        // Same flow as dim: the item is looked up only when the throttler runs the closure.
        this.throttlerManager.throttling(deviceId, BluetoothLeService.CommandType.POWER,  () -> {
            OperableItem operableItem = session.getCurrentLocation().getOperableItem(deviceId);
            application.getChangesService().powerOperableItem(operableItem, powerStatus);
        });
    }

    /**
     * Enable or disable candlelight mode on a device
     */
    @Override public void enableCandlelight(long deviceId, boolean enable, MessageResponseCallback completionHandler) {
        AviOnLogger.i(TAG, "Change candlelight mode for device " + deviceId + " to " + enable);
        List<Integer> params = Lists.newArrayList();
        // The candlelight parameter list holds a single flag, 1 to enable and 0 to disable.
        params.add(enable ? 1 : 0);
        OperableItem operableItem = session.getCurrentLocation().getOperableItem(deviceId);
        application.getChangesService().candlelight(operableItem, params);
        // Success is reported as soon as the request is handed to the changes service. A null
        // handler is allowed and simply skipped.
        if (completionHandler != null) {
            completionHandler.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
        }
    }

    //endregion


    //region Group

    /**
     * Add devices to avion group
     */
    @Override public void addDevicesToGroup(long avionGroupId, List<Device> devicesToAdd, MessageResponseCallback<AcknowledgeMessageResponse> completionHandler) {
        // The device list is used only for its size in the log, so it must be non-null. No
        // membership data is sent, only a group-updated event carrying the group id.
        AviOnLogger.i(TAG, "Add to group " + avionGroupId + " device/s: " + devicesToAdd.size());
        sendGroupUpdate(avionGroupId);
        if (completionHandler != null) {
            completionHandler.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Remove devices from avion group
     */
    @Override public void removeDevicesFromGroup(long avionGroupId, List<Device> devicesToRemove, MessageResponseCallback<AcknowledgeMessageResponse> completionHandler) {
        AviOnLogger.i(TAG, "Remove from group " + avionGroupId + " device/s: " + devicesToRemove.size());
        sendGroupUpdate(avionGroupId);
        if (completionHandler != null) {
            completionHandler.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Adds and removes both broadcast ON_GROUP_UPDATED, with the group id stored in a Bundle under
     * the GROUP_ID key.
     */
    private void sendGroupUpdate(long groupId) {
        Bundle data = new Bundle();
        data.putLong(BluetoothLeServiceActionParam.INSTANCE.getGROUP_ID(), groupId);
        BluetoothLeServiceAction.ON_GROUP_UPDATED.send(data);
    }

    //endregion


    //region Color

    /**
     * Set the RGB to a device
     */
    @Override public void rgb(long deviceId, int red, int green, int blue) {
        this.throttlerManager.throttling(deviceId, BluetoothLeService.CommandType.RGB, () -> {
            AviOnLogger.i(TAG, "RGB to device " + deviceId + ": " + red + "," + green + "," + blue);
            // The parameters are red, green, blue and the channel, so rgb(id, 255, 128, 0) sends
            // [255, 128, 0, 0] with mode "rgb".
            List<Integer> params = Lists.newArrayList();
            params.add(red);
            params.add(green);
            params.add(blue);
            params.add(DEFAULT_CHANNEL);
            OperableItem operableItem = session.getCurrentLocation().getOperableItem(deviceId);
            application.getChangesService().colorOperableItem(operableItem, "rgb", params);
        });
    }

    /**
     * Set the RGBW to a device
     */
    @Override public void rgbw(long deviceId, int red, int green, int blue, int white) {
        this.throttlerManager.throttling(deviceId, BluetoothLeService.CommandType.RGBW, () -> {
            AviOnLogger.i(TAG, "RGBW to device " + deviceId + ": " + red + "," + green + "," + blue + "," + white);
            // Four values and no channel, so rgbw(id, 255, 0, 0, 64) sends [255, 0, 0, 64] with
            // mode "rgbw".
            List<Integer> params = Lists.newArrayList();
            params.add(red);
            params.add(green);
            params.add(blue);
            params.add(white);
            OperableItem operableItem = session.getCurrentLocation().getOperableItem(deviceId);
            application.getChangesService().colorOperableItem(operableItem, "rgbw", params);
        });
    }

    @Override public void white(long deviceId, int white) {
        this.throttlerManager.throttling(deviceId, BluetoothLeService.CommandType.WHITE, () -> {
            AviOnLogger.i(TAG, "White to device " + deviceId + ": " + white);
            // The value is cut to 16 bits and split big-endian into two unsigned bytes, so 2700
            // (0x0A8C) becomes [10, 140, 0] once the channel is appended.
            byte[] ctVal = Shorts.toByteArray((short)white);
            List<Integer> params = Lists.newArrayList();
            params.add(ctVal[0] & 0xff);
            params.add(ctVal[1] & 0xff);
            params.add(DEFAULT_CHANNEL);
            OperableItem operableItem = session.getCurrentLocation().getOperableItem(deviceId);
            application.getChangesService().colorOperableItem(operableItem, "white", params);
        });
    }

    @Override public void hscct(long deviceId, int hue, int sat, int colorTemp) {
        this.throttlerManager.throttling(deviceId, BluetoothLeService.CommandType.HSCCT, () -> {
            AviOnLogger.i(TAG, "Change hscct color for device " + deviceId + " to HSCCT(" + hue + ", " + sat + ", " + colorTemp + ")");
            List<Integer> params = Lists.newArrayList();
            params.add(hue);
            params.add(sat);
            // Colour temperature is split the same way as in white, while hue and saturation pass
            // through unchanged, so hscct(id, 120, 200, 6500) gives [120, 200, 25, 100], since
            // 6500 is 0x1964.
            byte[] ctVal = Shorts.toByteArray((short)colorTemp);
            params.add(ctVal[0] & 0xff);
            params.add(ctVal[1] & 0xff);
            OperableItem operableItem = session.getCurrentLocation().getOperableItem(deviceId);
            application.getChangesService().colorOperableItem(operableItem, "hs_cct", params);
        });
    }

    //endregion


    //region Scene

    /**
     * Save scene
     */
    @Override public void writeScene(Scene scene, BluetoothLeService.SceneAction action) {
        // Scene writes are not throttled and go straight to the changes service with the requested
        // action.
        application.getChangesService().sceneChangeAction(scene, action);
    }

    //endregion

    //region Schedules
    @Override
    public void insertCurrentSunriseSunset(long id, SunConfiguration sunConfiguration, boolean isSunset, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Nothing is stored: the call only logs a warning and reports success. The callback is
        // used without a null check, so it must be non-null.
        Log.w(TAG, "insertCurrentSunriseSunset");
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
    }

    @Override
    public void insertSchedule(Map<Schedule, List<Item>> schedules, final MessageResponseCallback<AcknowledgeMessageResponse> callback, boolean isCustomItem, long ssidCode, boolean isCategory, Schedule item) {
        // As with sunrise and sunset, the schedule map and flags are ignored and success is
        // reported at once.
        Log.w(TAG, "insert Schedule_2");
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
    }

    @Override
    public void removeSchedule(Map<Schedule, List<Item>> schedules, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Removal is likewise not carried out; the call only logs a warning and reports success.
        Log.w(TAG, "remove Schedule_2");
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
    }

    //endregion
}
