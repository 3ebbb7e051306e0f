/*
 * Keeps an editable working copy of a sensor controller's configuration and associated operable
 * item in LiveData, tracks in changesSet which settings differ from the stored controller, and
 * writes those settings to the device over BLE. The on...Changed handlers change the working copy
 * and add or remove a key by comparing against item.controllerConfiguration. sendChangesOverBLE
 * sends the first pending key, and each acknowledgement removes that key and calls it again. When
 * the set is empty it calls saveChanges, which writes the working values into the item and raises
 * saving, so the next onLocationUpdated rebuilds the working copy. The save...BLE methods instead
 * send single commands, some chained, with a caller-supplied callback.
 */
package com.alvafen.app.device.details

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.alvafen.R
import com.alvafen.app.ble.BluetoothLeService.EatonSensorMode
import com.alvafen.app.ble.BluetoothLeService.SensorDaylightMode
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.ConfigurationMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.OperableItem

import java.io.Serializable

import kotlin.math.min

import org.androidannotations.annotations.Background
import org.androidannotations.annotations.EBean

@EBean
open class EcoControllerDetailsViewModel : BaseControllerDetailsViewModel<Controller>(), Serializable {

    /**
     * Working copy set by reset. Handlers mutate the held object in place and reassign value so
     * observers are notified; if value is still null, the apply block is skipped and value stays
     * null.
     */
    val mutableControllerConfiguration = MutableLiveData<ControllerConfiguration>()
    val mutableAssociatedItem = MutableLiveData<OperableItem>()

    /**
     * Raised by saveChanges and cleared by onLocationUpdated, which only rebuilds the working copy
     * while it is true.
     */
    var saving = false

    /**
     * Keys of settings whose working value differs from the stored controller. sendChangesOverBLE
     * always takes elementAt(0), so the insertion order of this linked set decides the order of
     * BLE writes.
     */
    val changesSet: MutableSet<String> = mutableSetOf()

    override fun initialize(itemLocator: ItemLocator?, detailsView: ControllersDetailsView?, isUnprovisionedItem: Boolean) {
        // A null locator skips the reset, leaving the previous working copy and pending keys in
        // place.
        itemLocator?.apply { reset(this) }
        super.initialize(itemLocator, detailsView, isUnprovisionedItem)
    }

    /**
     * Clears pending keys and builds a new ControllerConfiguration object with the stored type,
     * then fills it with copyConfigurationFrom. Both values are posted with postValue, so value
     * only reflects them after the main thread delivers the post.
     */
    fun reset(itemLocator: ItemLocator) {
        changesSet.clear()
        val controller = find(itemLocator)
        val resetControllerConfiguration = ControllerConfiguration()
        resetControllerConfiguration.type = controller.controllerConfiguration.type
        resetControllerConfiguration.copyConfigurationFrom(controller.controllerConfiguration)
        mutableControllerConfiguration.postValue(resetControllerConfiguration)
        mutableAssociatedItem.postValue(controller.operableItem?.copyOperableItem())
    }

    /**
     * After a save, rebuilds the working copy from the stored controller; without a preceding
     * save, it does nothing.
     */
    fun onLocationUpdated() {
        if (saving) {
            reset(itemLocator)
            saving = false
        }
    }

    /**
     * False until a working configuration has been posted.
     */
    val isActive: Boolean get() {
        return mutableControllerConfiguration.value?.isOn ?: false
    }

    val isEvent2Active: Boolean get() {
        return mutableControllerConfiguration.value?.isEvent2Active ?: false
    }

    /**
     * Compares against the stored configuration, not the working copy, so moving a value back to
     * its stored value removes the key again.
     */
    fun onMotionValueChanged(motionValue: Int) {
        updateChanges(MOTION_SENSITIVITY_KEY, motionValue != item.controllerConfiguration.sensitivity)
        mutableControllerConfiguration.value = mutableControllerConfiguration.value?.apply {
            sensitivity = motionValue
        }
    }

    fun onPhotocellValueChanged(photocellValue: Int) {
        updateChanges(LUX_SENSITIVITY_KEY, photocellValue != item.controllerConfiguration.photocell)
        mutableControllerConfiguration.value = mutableControllerConfiguration.value?.apply {
            photocell = photocellValue
        }
    }

    fun onIsEvent2ActiveChanged(isEvent2Active: Boolean) {
        updateChanges(EVENT_2_ACTIVE_KEY, isEvent2Active != item.controllerConfiguration.isEvent2Active)
        mutableControllerConfiguration.value = mutableControllerConfiguration.value?.apply {
            this.isEvent2Active = isEvent2Active
        }
    }

    fun onIsOnChanged(isOn: Boolean) {
        updateChanges(ACTIVE_KEY, isOn != item.controllerConfiguration.isOn)
        mutableControllerConfiguration.value = mutableControllerConfiguration.value?.apply {
            this.isOn = isOn
        }
    }

    /**
     * Duration is stored in seconds, e.g. 2 min 30 s gives 150, which is compared with
     * initialDelay.
     */
    fun onDuration1Changed(durationMinutes: Int, durationSeconds: Int) {
        val duration = durationMinutes * 60 + durationSeconds
        updateChanges(EVENT_1_DURATION_KEY, duration != item.controllerConfiguration.initialDelay)
        mutableControllerConfiguration.value = mutableControllerConfiguration.value?.apply {
            initialDelay = duration
        }
    }

    /**
     * Setting event 2's duration also forces isEvent2Active to true in the working copy, so
     * EVENT_2_ACTIVE_KEY is recorded whenever the stored event 2 was inactive.
     */
    fun onDuration2Changed(durationMinutes: Int, durationSeconds: Int, isDuskToDawnActive: Boolean) {
        val duration = durationMinutes * 60 + durationSeconds
        updateChanges(EVENT_2_DURATION_KEY, duration != item.controllerConfiguration.standByDuration)
        updateChanges(DAYLIGHT_MODE_KEY, isDuskToDawnActive != item.controllerConfiguration.isDuskToDawnActive)
        updateChanges(EVENT_2_ACTIVE_KEY, !item.controllerConfiguration.isEvent2Active)
        mutableControllerConfiguration.value = mutableControllerConfiguration.value?.apply {
            this.isDuskToDawnActive = isDuskToDawnActive
            standByDuration = duration
            isEvent2Active = true
        }
    }

    fun onDimAndCCT1Changed(dimming: Int, sliderCCT: Int) {
        updateChanges(EVENT_1_DIM_KEY, dimming != item.controllerConfiguration.initialDimming)
        updateChanges(EVENT_1_CCT_KEY, sliderCCT != item.controllerConfiguration.cct)
        mutableControllerConfiguration.value = mutableControllerConfiguration.value?.apply {
            initialDimming = dimming
            cct = sliderCCT
        }
    }

    fun onDimAndCCT2Changed(dimming: Int, sliderCCT: Int) {
        updateChanges(EVENT_2_DIM_KEY, dimming != item.controllerConfiguration.standByDim)
        updateChanges(EVENT_2_CCT_KEY, sliderCCT != item.controllerConfiguration.standbyCCT)
        mutableControllerConfiguration.value = mutableControllerConfiguration.value?.apply {
            standByDim = dimming
            standbyCCT = sliderCCT
        }
    }

    /**
     * A null locator clears the association; otherwise the item is looked up in the session's
     * current location, and the key is set when the locator differs from the stored item's.
     */
    fun onOperableItemAssociated(operableItemLocator: ItemLocator?) {
        updateChanges(TARGET_AVID_KEY, operableItemLocator != item.operableItem?.locator)
        mutableAssociatedItem.value = operableItemLocator?.let { session.currentLocation.findOperableItem(it) }
    }

    /**
     * Runs on a background thread. It throws if there is no working configuration, because of the
     * !! on its value.
     */
    @Background
    override fun saveChanges() {
        mutableControllerConfiguration.value.let { item.controllerConfiguration = it!! }
        item.operableItem = mutableAssociatedItem.value
        confirmChanges()
        saving = true
    }

    /**
     * Shows the prompt string while nothing is associated, otherwise the associated item's name.
     */
    override fun getAssociatedDeviceText(context: Context): String {
        return if (mutableAssociatedItem.value == null) {
            context.getString(R.string.tap_to_associate_sensor)
        } else {
            mutableAssociatedItem.value!!.name
        }
    }

    fun hasOperableItemAssociated() = mutableAssociatedItem.value != null

    override fun fetchConfiguration(responseCallback: MessageResponseCallback<ConfigurationMessageResponse>) {
        // No configuration is fetched from the device here.
    }

    /**
     * Adds or removes the key, so the set always holds only settings that currently differ.
     */
    private fun updateChanges(keyToChange: String, changed: Boolean) {
        if (changed)
            changesSet.add(keyToChange)
        else
            changesSet.remove(keyToChange)
    }

    /**
     * Slot index 0 addresses event 1 and 1 addresses event 2, here and in the sensorCCT and
     * sensorTimer calls.
     */
    fun saveDim1BLE(avid: Long, dim1Value: Int, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        getBLEService()?.sensorDimming(avid, 0, dim1Value, callback)
    }

    /**
     * Splits minutes into hours and minutes, e.g. 75 min 10 s is sent as 1 h 15 min 10 s. Only one
     * hour is taken out, so 130 min is sent as 1 h 70 min.
     */
    fun saveDuration1BLE(avid: Long, durationMinutes1: Int, durationSeconds1: Int, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        var minutes = durationMinutes1
        var hours = 0
        if (minutes >= 60) {
            hours = 1
            minutes -= 60
        }

        getBLEService()?.sensorTimer(avid, 0, hours, minutes, durationSeconds1, callback)
    }

    fun saveDim2BLE(avid: Long, dim2Value: Int, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        getBLEService()?.sensorDimming(avid, 1, dim2Value, callback)
    }

    /**
     * Sends the daylight mode first. When it is acknowledged, the event 2 timer follows only if
     * dusk-to-dawn is off; otherwise the caller's callback receives the daylight-mode result. The
     * error code is not checked before continuing.
     */
    fun saveDuration2BLE(avid: Long, durationMinutes1: Int, durationSeconds1: Int, isSwitchDuskToDawnActive: Boolean, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        var minutes = durationMinutes1
        var hours = 0
        if (minutes >= 60) {
            hours = 1
            minutes -= 60
        }

        val finalHours = hours
        val finalMinutes = minutes

        // NIGHT_ENABLE when dusk-to-dawn is on, otherwise DISABLED.
        getBLEService()?.sensorDaylightMode(avid, if (isSwitchDuskToDawnActive) { SensorDaylightMode.NIGHT_ENABLE } else { SensorDaylightMode.DISABLED }, object : MessageResponseCallback<AcknowledgeMessageResponse> {
            override fun onMessageEnd(message: AcknowledgeMessageResponse?, errorCode: MessageResponseCode?) {
                if (!isSwitchDuskToDawnActive)
                    getBLEService()?.sensorTimer(avid, 1, finalHours, finalMinutes, durationSeconds1, callback)
                else
                    callback.onMessageEnd(message, errorCode)
            }
        })
    }

    fun saveCCT1BLE(avid: Long, cct1Value: Int, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        getBLEService()?.sensorCCT(avid, 0, cct1Value, callback)
    }

    fun saveCCT2BLE(avid: Long, cct2Value: Int, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        getBLEService()?.sensorCCT(avid, 1, cct2Value, callback)
    }

    fun savePhotocellValueBLE(avid: Long, photocellValue: Int, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        getBLEService()?.sensorPhotocellSensitivity(avid, photocellValue, callback)
    }

    fun saveModeBLEOnly(avid: Long, sensorMode: EatonSensorMode, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        getBLEService()?.sensorMode(avid, sensorMode, callback)
    }

    fun saveMotionValueBLEOnly(avid: Long, motionSensitivityValue: Int, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        // The sensitivity is scaled by reduceLevelValue into the sensor's 0 to 7 range before
        // sending.
        getBLEService()?.sensorSensitivity(avid, reduceLevelValue(motionSensitivityValue), callback)
    }

    /**
     * Targets the property aviId rather than a parameter. It sends the mode, then always the
     * motion sensitivity once the mode reply arrives, whatever its error code.
     */
    fun saveMotionAndModeValueBLEOnly(sensorMode: EatonSensorMode, motionSensitivityValue: Int, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        saveModeBLEOnly(aviId, sensorMode, object : MessageResponseCallback<AcknowledgeMessageResponse> {
            override fun onMessageEnd(acknowledgeMessageResponse: AcknowledgeMessageResponse?, messageResponseCode: MessageResponseCode?) {
                saveMotionValueBLEOnly(aviId, motionSensitivityValue, callback)
            }
        })

    }

    fun saveSensorModeBLE(avid: Long, onSwitch: Boolean, switchMotionActive: Boolean, switchPhotoActive: Boolean, silderValue: Int, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        // AUTO when switched on, otherwise DISABLE_OFF; the remaining switches and slider value
        // are handed to SensorModeCallback.
        val sensorMode = if (onSwitch) { EatonSensorMode.AUTO } else { EatonSensorMode.DISABLE_OFF }
        getBLEService()?.sensorMode(avid, sensorMode, SensorModeCallback(this, switchMotionActive, switchPhotoActive, avid, silderValue, callback))
    }

     /**
      * The returned callback removes the finished key and re-enters sendChangesOverBLE, chaining
      * one write per acknowledgement. The error code is ignored, so a failed write still advances
      * to the next key.
      */
     fun sendNextChange(keyToChange: String): MessageResponseCallback<AcknowledgeMessageResponse> {
        return object : MessageResponseCallback<AcknowledgeMessageResponse> {
            override fun onMessageEnd(message: AcknowledgeMessageResponse?, errorCode: MessageResponseCode?) {
                changesSet.remove(keyToChange)
                sendChangesOverBLE()
            }
        }
    }

    // Sends the pending changes one at a time; each acknowledgement triggers the next one.
    @Background
    open fun sendChangesOverBLE() {
        // With no working configuration, nothing is sent and saveChanges is not reached.
        mutableControllerConfiguration.value?.apply {
            if (changesSet.isNotEmpty()) {
                // Each pass handles one key; the next pass starts from the callback after the
                // device answers.
                val keyToChange = changesSet.elementAt(0)
                when (keyToChange) {
                    ACTIVE_KEY -> getBLEService()?.sensorMode(aviId, if (isOn) EatonSensorMode.AUTO else EatonSensorMode.DISABLE_OFF, sendNextChange(keyToChange))
                    MOTION_SENSITIVITY_KEY -> getBLEService()?.sensorSensitivity(aviId, reduceLevelValue(sensitivity), sendNextChange(keyToChange))
                    LUX_SENSITIVITY_KEY -> getBLEService()?.sensorPhotocellSensitivity(aviId, photocell, sendNextChange(keyToChange))
                    EVENT_1_DIM_KEY -> getBLEService()?.sensorDimming(aviId, 0, initialDimming, sendNextChange(keyToChange))
                    EVENT_2_DIM_KEY -> getBLEService()?.sensorDimming(aviId, 1, standByDim, sendNextChange(keyToChange))
                    EVENT_1_CCT_KEY -> getBLEService()?.sensorCCT(aviId, 0, cct, sendNextChange(keyToChange))
                    EVENT_2_CCT_KEY -> getBLEService()?.sensorCCT(aviId, 1, standbyCCT, sendNextChange(keyToChange))
                    // The stored duration in seconds is split with getHours, getMinutes and
                    // getSeconds into the timer's arguments.
                    EVENT_1_DURATION_KEY -> getBLEService()?.sensorTimer(aviId, 0, this@EcoControllerDetailsViewModel.getHours(initialDelay), this@EcoControllerDetailsViewModel.getMinutes(initialDelay), this@EcoControllerDetailsViewModel.getSeconds(initialDelay), sendNextChange(keyToChange))
                    EVENT_2_DURATION_KEY -> getBLEService()?.sensorTimer(aviId, 1, this@EcoControllerDetailsViewModel.getHours(standByDuration), this@EcoControllerDetailsViewModel.getMinutes(standByDuration), this@EcoControllerDetailsViewModel.getSeconds(standByDuration), sendNextChange(keyToChange))
                    TARGET_AVID_KEY -> {
                        // The associated item is written into the item first, because associate
                        // receives the whole item.
                        item.operableItem = mutableAssociatedItem.value
                        getBLEService()?.associate(item, sendNextChange(keyToChange), 0)
                    }
                    EVENT_2_ACTIVE_KEY -> {
                        if (isEvent2Active) {
                            // Both branches drop EVENT_2_DURATION_KEY and DAYLIGHT_MODE_KEY here,
                            // so the loop does not send them as separate steps. The callback
                            // receives the finished key and this view model, and the active branch
                            // also passes the working configuration.
                            changesSet.remove(EVENT_2_DURATION_KEY)
                            changesSet.remove(DAYLIGHT_MODE_KEY)
                            getBLEService()?.sensorDaylightMode(aviId, if (isDuskToDawnActive) { SensorDaylightMode.NIGHT_ENABLE } else { SensorDaylightMode.DISABLED }, EventTwoActiveCallback(this, keyToChange, this@EcoControllerDetailsViewModel))

                        } else {
                            changesSet.remove(EVENT_2_DURATION_KEY)
                            changesSet.remove(DAYLIGHT_MODE_KEY)
                            getBLEService()?.sensorDaylightMode(aviId, SensorDaylightMode.DISABLED, EventTwoInactiveCallback(keyToChange, this@EcoControllerDetailsViewModel))
                        }
                    }
                    DAYLIGHT_MODE_KEY -> getBLEService()?.sensorDaylightMode(aviId, if (isDuskToDawnActive) { SensorDaylightMode.NIGHT_ENABLE } else { SensorDaylightMode.DISABLED }, sendNextChange(keyToChange))
                    else -> {
                        changesSet.remove(keyToChange)
                        sendChangesOverBLE()
                    }
                }
            } else {
                // An empty set ends the chain by saving the working values into the item.
                saveChanges()
            }
        }
    }


    /**
     * True while any setting differs from the stored controller.
     */
    fun settingsChanged() = !changesSet.isEmpty()

    /**
     * Integer scaling from 0..255 to at most 7, e.g. 255*8/255 = 8, capped to 7; 128*8/255 = 4;
     * 31*8/255 = 0.
     */
    private fun reduceLevelValue(valueLevel: Int): Int {
        return min(valueLevel * MAX_LEVEL_OFF_SET / MAX_VALUE, MAX_SENSOR_LEVEL)
    }

    companion object {

        private val TAG: String = EcoControllerDetailsViewModel::class.java.simpleName

        /**
         * MAX_LEVEL_OFF_SET, MAX_VALUE and MAX_SENSOR_LEVEL are the multiplier, divisor and cap
         * used by reduceLevelValue.
         */
        const val MAX_LEVEL_OFF_SET = 8
        const val MAX_APP_SENSOR_LEVEL = 100
        const val MAX_SENSOR_LEVEL = 7
        const val MAX_VALUE = 255

        // Keys of changesSet: one per setting that sendChangesOverBLE writes to the sensor.
        const val ACTIVE_KEY = "active"
        const val MOTION_SENSITIVITY_KEY = "motion_sensitivity"
        const val LUX_SENSITIVITY_KEY = "lux_sensitivity"
        const val EVENT_1_DIM_KEY = "event_1_dim"
        const val EVENT_2_DIM_KEY = "event_2_dim"
        const val EVENT_1_CCT_KEY = "event_1_cct"
        const val EVENT_2_CCT_KEY = "event_2_cct"
        const val EVENT_1_DURATION_KEY = "event_1_duration"
        const val EVENT_2_DURATION_KEY = "event_2_duration"
        const val EVENT_2_ACTIVE_KEY = "event_2_active"
        const val DAYLIGHT_MODE_KEY = "daylight_mode"
        const val TARGET_AVID_KEY = "target_avid"
    }
}
