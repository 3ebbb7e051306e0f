/*
 * Manages the settings screen for a motion-sensing controller, keeping values in the inherited
 * item's controller configuration and sending them to the device through the BLE service.
 * fetchConfiguration reads configuration keys one at a time, each request started from the
 * previous one's callback, copies every non-failed value into the configuration, then saves and
 * notifies the caller once. The value-taking save methods without the BLE suffix store the value
 * locally, call saveAndUpdate and then their BLE variant; BLE variants only send, by writing a
 * configuration key, calling a dedicated sensor command, or, on hardware that supports
 * multi-association, associating a dim level with an event. Initial values (initialDelay,
 * initialDimming) pair with TIMER_1, DIMMING_1 and FIRST_EVENT, final values with TIMER_2,
 * DIMMING_2 and SECOND_EVENT. Every BLE call goes through bleService?., so with no service nothing
 * is sent and the given callback is never invoked.
 */
package com.alvafen.app.device.details

import com.alvafen.app.ble.gateway.csr.command.ControllerAssociationAction
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.ConfigurationMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.domain.ALSMode
import com.alvafen.domain.ControlledAction
import com.alvafen.domain.Controller
import com.alvafen.domain.MotionSensorMode
import com.alvafen.domain.OccupancyMode
import com.google.common.collect.Lists
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.EBean

@EBean
open class McWongControllerDetailsViewModel : BaseControllerDetailsViewModel<Controller>() {

    /**
     * Timer selectors passed to sensorTimer: 0 sets the timer whose local counterpart is
     * initialDelay, 1 the one matching finalDelay.
     */
    private var TIMER_1 = 0
    private val TIMER_2 = 1
    /**
     * Dimming selectors passed to sensorDimming on hardware without multi-association: 0 carries
     * initialDimming (the motion level), 1 carries finalDimming (the dim level).
     */
    private var DIMMING_1 = 0
    private val DIMMING_2 = 1

    @Background
    override fun saveChanges() {
        super.confirmChanges()
    }

    /**
     * Builds a ControlledAction for the given event and target aviId whose primary action is the
     * two-element list [dim-value action code, absolute level], so level 80 gives [code, 80], and
     * asks the BLE service to associate it with this view model's item. The callback receives the
     * device acknowledgement, or never fires when bleService is null.
     */
    private fun associateAction(
        aviId: Long,
        dimLevelAbsolute: Int,
        event: Int,
        callback: MessageResponseCallback<AcknowledgeMessageResponse>
    ) {
        ControlledAction(event, aviId).apply {
            // Order matters in this list: the action code comes first and the level second.
            primaryAction = (
                Lists.newArrayList(
                    ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_DIM_VALUE.code.toInt(),
                    dimLevelAbsolute
                )
            )
            // Inside apply, this is the ControlledAction just built, while item is the view
            // model's own controller.
            bleService?.associate(item, this, callback)
        }
    }

    /**
     * Reads keys 3, 4, 5, 6, 21, 26, 27 and 28 in strict order, each read started from the
     * previous callback so only one request is outstanding at a time. A FAIL on one key leaves
     * that field as it was but does not stop the chain. Keys 8 and 9 follow only when the
     * controller has an operable item and its hardware lacks multi-association; then saveAndUpdate
     * runs and the caller's callback fires once.
     */
    override fun fetchConfiguration(callback: MessageResponseCallback<ConfigurationMessageResponse>) {
        bleService?.readConfiguration(aviId, 3, object :
            MessageResponseCallback<ConfigurationMessageResponse> {
            override fun onMessageEnd(
                response: ConfigurationMessageResponse?,
                code: MessageResponseCode?
            ) {
                // Only FAIL counts as failure here; any other code, a null code included, leads to
                // the value being copied.
                if (MessageResponseCode.FAIL != code) {
                    // Key 3 fills initialDelay, the field saveTime1Value sets to a total in
                    // seconds.
                    item.getControllerConfiguration().initialDelay = response!!.configValue
                }
                // The next read is issued only from inside this callback, which is what keeps the
                // requests sequential.
                bleService?.readConfiguration(aviId, 4,
                    object : MessageResponseCallback<ConfigurationMessageResponse> {
                        override fun onMessageEnd(
                            response: ConfigurationMessageResponse?,
                            code: MessageResponseCode?
                        ) {
                            if (MessageResponseCode.FAIL != code) {
                                // Key 4 fills finalDelay, the field saveTime2Value sets.
                                item.getControllerConfiguration().finalDelay = response!!.configValue
                            }
                            bleService?.readConfiguration(aviId, 5,
                                object : MessageResponseCallback<ConfigurationMessageResponse> {
                                    // Parameters are named apart from the others because the final
                                    // else branch hands this key-5 response and code to the
                                    // caller.
                                    override fun onMessageEnd(
                                        responseSensitivity: ConfigurationMessageResponse?,
                                        codeSensitivity: MessageResponseCode?
                                    ) {
                                        if (MessageResponseCode.FAIL != codeSensitivity) {
                                            // Sensitivity is read from key 5 but written by
                                            // saveSensitivityBLE through sensorSensitivity, not
                                            // through a configuration key.
                                            item.getControllerConfiguration().sensitivity =
                                                responseSensitivity!!.configValue
                                        }
                                        bleService?.readConfiguration(
                                            aviId,
                                            6,
                                            object : MessageResponseCallback<ConfigurationMessageResponse> {
                                                override fun onMessageEnd(
                                                    response: ConfigurationMessageResponse?,
                                                    code: MessageResponseCode?
                                                ) {
                                                    if (MessageResponseCode.FAIL != code) {
                                                        // Masking with 0xFF keeps only the low eight bits,
                                                        // so a configValue of 0x1C8 is stored as 0xC8, which
                                                        // is 200.
                                                        item.getControllerConfiguration().photocell = (
                                                            response!!.configValue and 0xFF
                                                        )
                                                    }
                                                    bleService?.readConfiguration(
                                                        aviId,
                                                        21,
                                                        object : MessageResponseCallback<ConfigurationMessageResponse> {
                                                            override fun onMessageEnd(
                                                                response: ConfigurationMessageResponse?,
                                                                code: MessageResponseCode?
                                                            ) {
                                                                if (MessageResponseCode.FAIL != code) {

                                                                    // Key 21 is the key saveSensorModeBLE writes with a
                                                                    // MotionSensorMode ordinal.
                                                                    item.getControllerConfiguration().motionOperationMode = (response!!.configValue)
                                                                    AviOnLogger.d(
                                                                        TAG,
                                                                        "MS_CTR_OPERATION_MODE_VALUE value: " + response.configValue
                                                                    )
                                                                }

                                                                bleService?.readConfiguration(
                                                                    aviId,
                                                                    26,
                                                                    object : MessageResponseCallback<ConfigurationMessageResponse> {
                                                                        override fun onMessageEnd(
                                                                            response: ConfigurationMessageResponse?,
                                                                            code: MessageResponseCode?
                                                                        ) {
                                                                            if (MessageResponseCode.FAIL != code) {
                                                                                // Key 26 is the key saveSensorOccupancyModeBLE
                                                                                // writes with OccupancyMode.code.
                                                                                item.getControllerConfiguration()
                                                                                    .occupancyMode = (
                                                                                        response!!.configValue
                                                                                    )
                                                                            }

                                                                            bleService?.readConfiguration(
                                                                                aviId,
                                                                                27,
                                                                                object : MessageResponseCallback<ConfigurationMessageResponse> {
                                                                                    override fun onMessageEnd(
                                                                                        response: ConfigurationMessageResponse?,
                                                                                        code: MessageResponseCode?
                                                                                    ) {
                                                                                        if (MessageResponseCode.FAIL != code) {
                                                                                            // Key 27 is the key saveALSModeModeBLE writes with
                                                                                            // an ALSMode ordinal.
                                                                                            item.getControllerConfiguration()
                                                                                                .alsMode = (
                                                                                                    response!!.configValue
                                                                                                )
                                                                                        }

                                                                                        bleService?.readConfiguration(
                                                                                            aviId,
                                                                                            28,
                                                                                            object : MessageResponseCallback<ConfigurationMessageResponse> {
                                                                                                override fun onMessageEnd(
                                                                                                    response: ConfigurationMessageResponse?,
                                                                                                    code: MessageResponseCode?
                                                                                                ) {
                                                                                                    if (MessageResponseCode.FAIL != code) {
                                                                                                        // Key 28 is also written by saveALSLuxValueBLE; like
                                                                                                        // the photocell value it is cut to its low byte.
                                                                                                        item.getControllerConfiguration()
                                                                                                            .alsValue = (
                                                                                                                response!!.configValue and 0xFF
                                                                                                            )
                                                                                                    }

                                                                                                    /**
                                                                                                     * if controller has associated items then check if controller hardware supports Multi association
                                                                                                     * if it supports get LEVEL1,LEVEL2 values from table else from Controller
                                                                                                     */
                                                                                                    if ((item.operableItem == null || item.hardwareDescriptor.supportsMultiAssociation()).not()) {
                                                                                                        // Reached only when operableItem is non-null and the
                                                                                                        // hardware lacks multi-association; a null
                                                                                                        // operableItem goes to the else branch even on such
                                                                                                        // hardware, so keys 8 and 9 are not read then.
                                                                                                        AviOnLogger.d(
                                                                                                            TAG,
                                                                                                            "Read SENSOR_DIMMING_T1_VALUE & SENSOR_DIMMING_T2_VALUE from configuration"
                                                                                                        )

                                                                                                        // Key 8 fills initialDimming, the motion level that
                                                                                                        // saveMotionLevelBLE sends through DIMMING_1 on this
                                                                                                        // kind of hardware.
                                                                                                        bleService?.readConfiguration(
                                                                                                            aviId,
                                                                                                            8,
                                                                                                            object : MessageResponseCallback<ConfigurationMessageResponse> {
                                                                                                                override fun onMessageEnd(
                                                                                                                    response: ConfigurationMessageResponse?,
                                                                                                                    code: MessageResponseCode?
                                                                                                                ) {
                                                                                                                    if (MessageResponseCode.FAIL != code) {
                                                                                                                        item.getControllerConfiguration()
                                                                                                                            .initialDimming = (
                                                                                                                                response!!.configValue
                                                                                                                            )
                                                                                                                    }
                                                                                                                    // Key 9 fills finalDimming, the dim level that
                                                                                                                    // saveDimLevelBLE sends through DIMMING_2.
                                                                                                                    bleService?.readConfiguration(
                                                                                                                        aviId,
                                                                                                                        9,
                                                                                                                        object : MessageResponseCallback<ConfigurationMessageResponse> {
                                                                                                                            override fun onMessageEnd(
                                                                                                                                response: ConfigurationMessageResponse?,
                                                                                                                                code: MessageResponseCode?
                                                                                                                            ) {
                                                                                                                                if (MessageResponseCode.FAIL != code) {
                                                                                                                                    item.getControllerConfiguration()
                                                                                                                                        .finalDimming = (
                                                                                                                                            response!!.configValue
                                                                                                                                        )
                                                                                                                                }
                                                                                                                                // Persists before notifying, so the caller runs
                                                                                                                                // after the configuration is saved; the response and
                                                                                                                                // code it gets are those of the key-9 read alone,
                                                                                                                                // not a summary of the chain.
                                                                                                                                saveAndUpdate()
                                                                                                                                callback.onMessageEnd(
                                                                                                                                    response,
                                                                                                                                    code
                                                                                                                                )
                                                                                                                            }

                                                                                                                        })
                                                                                                                }

                                                                                                            })
                                                                                                    } else {
                                                                                                        // On this path the dimming levels are not read; the
                                                                                                        // caller receives the key-5 sensitivity response and
                                                                                                        // code rather than those of the last read.
                                                                                                        saveAndUpdate()
                                                                                                        AviOnLogger.d(
                                                                                                            TAG,
                                                                                                            "Controller supportsMultiAssociation get SENSOR_DIMMING_T1_VALUE & SENSOR_DIMMING_T2_VALUE from table"
                                                                                                        )
                                                                                                        callback.onMessageEnd(
                                                                                                            responseSensitivity,
                                                                                                            codeSensitivity
                                                                                                        )
                                                                                                    }
                                                                                                }
                                                                                            })
                                                                                    }
                                                                                })
                                                                        }
                                                                    })
                                                            }
                                                        })
                                                }

                                            })
                                    }

                                })
                        }

                    })
            }

        })
    }

    /**
     * Writes key 7; toByte keeps the low eight bits, so 300 would go out as 44. Nothing is stored
     * locally and fetchConfiguration does not read this key.
     */
    fun saveALSControlTimeBLE(
        aviId: Long,
        value: Int,
        callback: MessageResponseCallback<AcknowledgeMessageResponse>
    ) {
        bleService?.writeConfiguration(aviId, callback, 7, value.toByte())
    }

    /**
     * Writes key 28, the key fetchConfiguration reads into alsValue; the local alsValue is not
     * changed here.
     */
    fun saveALSLuxValueBLE(
        aviId: Long,
        value: Int,
        callback: MessageResponseCallback<AcknowledgeMessageResponse>
    ) {
        bleService?.writeConfiguration(aviId, callback, 28, value.toByte())
    }

    /**
     * The byte sent is the enum ordinal, so it depends on ALSMode's declaration order; reordering
     * the enum changes what the device receives and how key 27 reads map back.
     */
    fun saveALSModeModeBLE(
        aviId: Long,
        alsMode: ALSMode,
        callback: MessageResponseCallback<AcknowledgeMessageResponse>
    ) {
        bleService?.writeConfiguration(aviId, callback, 27, alsMode.ordinal.toByte())
    }

    /**
     * The local value is set and persisted before the send, so it stays changed even if the BLE
     * write fails.
     */
    fun saveDimLevel(dimLevel: Int, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        getControllerConfiguration().finalDimming = dimLevel
        super.saveAndUpdate()
        saveDimLevelBLE(aviId, dimLevel, callback)
    }

    /**
     * Picks the association target: the operable item's aviId when there is one, otherwise
     * DEFAULT_ASSOCIATION_ID (8000). The target matters only on multi-association hardware.
     */
    fun saveDimLevelBLE(
        aviId: Long,
        dimLevel: Int,
        callback: MessageResponseCallback<AcknowledgeMessageResponse>
    ) {
        if (item.operableItem != null) {
            saveDimLevelBLE(aviId, item.operableItem.aviId, dimLevel, callback)
        } else {
            saveDimLevelBLE(aviId, DEFAULT_ASSOCIATION_ID, dimLevel, callback)
        }
    }

    /**
     * The motion level is kept in initialDimming; like saveDimLevel, it stores and persists before
     * sending.
     */
    fun saveMotionLevel(level: Int, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        getControllerConfiguration().initialDimming = level
        super.saveAndUpdate()
        saveMotionLevelBLE(aviId, level, callback)
    }

    /**
     * Same target choice as saveDimLevelBLE, routed to the FIRST_EVENT or DIMMING_1 variant.
     */
    fun saveMotionLevelBLE(
        aviId: Long,
        level: Int,
        callback: MessageResponseCallback<AcknowledgeMessageResponse>
    ) {
        if (item.operableItem != null) {
            saveMotionLevelBLE(aviId, item.operableItem.aviId, level, callback)
        } else {
            saveMotionLevelBLE(aviId, DEFAULT_ASSOCIATION_ID, level, callback)
        }
    }

    /**
     * Writes key 30 as one byte, the low eight bits of value; no local field is updated.
     */
    fun saveMsControlTimeValueBLE(
        aviId: Long,
        value: Int,
        callback: MessageResponseCallback<AcknowledgeMessageResponse>
    ) {
        bleService?.writeConfiguration(
            aviId,
            callback,
            30,
            value.toByte()
        )
    }

    /**
     * Sends value unchanged, unlike savePhotocellValueBLE, which passes it through dimmingValue
     * first.
     */
    fun savePhotocellRawValueBLE(
        aviId: Long,
        value: Int,
        callback: MessageResponseCallback<AcknowledgeMessageResponse>
    ) {
        bleService?.sensorPhotocellSensitivity(aviId, value, callback)
    }

    /**
     * The local photocell field keeps the unconverted value, while the device receives the
     * converted one.
     */
    fun savePhotocellValue(value: Int, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        getControllerConfiguration().photocell = (value)
        super.saveAndUpdate()
        savePhotocellValueBLE(aviId, value, callback)
    }

    /**
     * The result of the inherited dimmingValue(value, true), not value itself, goes to
     * sensorPhotocellSensitivity.
     */
    fun savePhotocellValueBLE(
        aviId: Long,
        value: Int,
        callback: MessageResponseCallback<AcknowledgeMessageResponse>
    ) {
        bleService?.sensorPhotocellSensitivity(aviId, dimmingValue(value, true), callback)
    }

    /**
     * Stores and persists the sensitivity before sending it, matching the other local-then-BLE
     * setters.
     */
    fun saveSensitivity(
        sensitivity: Int,
        callback: MessageResponseCallback<AcknowledgeMessageResponse>
    ) {
        getControllerConfiguration().sensitivity = sensitivity
        super.saveAndUpdate()
        saveSensitivityBLE(aviId, sensitivity, callback)
    }

    /**
     * Uses the dedicated sensitivity command, while fetchConfiguration reads the value back from
     * key 5.
     */
    fun saveSensitivityBLE(
        aviId: Long,
        sensitivity: Int,
        callback: MessageResponseCallback<AcknowledgeMessageResponse>
    ) {
        bleService?.sensorSensitivity(aviId, sensitivity, callback)
    }

    /**
     * Writes the MotionSensorMode ordinal to key 21, so the enum's declaration order sets the
     * byte.
     */
    fun saveSensorModeBLE(
        aviId: Long,
        sensorMode: MotionSensorMode,
        callback: MessageResponseCallback<AcknowledgeMessageResponse>
    ) {
        bleService?.writeConfiguration(aviId, callback, 21, sensorMode.ordinal.toByte())
    }

    /**
     * Uses OccupancyMode.code rather than the ordinal, so the byte on key 26 does not depend on
     * enum order.
     */
    fun saveSensorOccupancyModeBLE(
        aviId: Long,
        occupancyMode: OccupancyMode,
        callback: MessageResponseCallback<AcknowledgeMessageResponse>
    ) {
        bleService?.writeConfiguration(
            aviId,
            callback,
            26,
            occupancyMode.code.toByte()
        )
    }

    /**
     * Stores the delay locally as total seconds, e.g. 1 h 2 min 3 s gives 3600 + 120 + 3 = 3723,
     * while the device gets the three parts separately through TIMER_1.
     */
    fun saveTime1Value(
        hours: Int,
        minutes: Int,
        seconds: Int,
        callback: MessageResponseCallback<AcknowledgeMessageResponse>
    ) {
        getControllerConfiguration().initialDelay = hours * 3600 + minutes * 60 + seconds
        super.saveAndUpdate()

        saveTime1ValueBLE(aviId, hours, minutes, seconds, callback)
    }

    fun saveTime1ValueBLE(
        aviId: Long,
        hours: Int,
        minutes: Int,
        seconds: Int,
        callback: MessageResponseCallback<AcknowledgeMessageResponse>
    ) {
        bleService?.sensorTimer(aviId, TIMER_1, hours, minutes, seconds, callback)
    }

    /**
     * Same conversion as saveTime1Value, stored in finalDelay and sent through TIMER_2; 0 h 5 min
     * 30 s gives 330.
     */
    fun saveTime2Value(
        hours: Int,
        minutes: Int,
        seconds: Int,
        callback: MessageResponseCallback<AcknowledgeMessageResponse>
    ) {
        getControllerConfiguration().finalDelay = hours * 3600 + minutes * 60 + seconds
        super.saveAndUpdate()

        saveTime2ValueBLE(aviId, hours, minutes, seconds, callback)
    }

    fun saveTime2ValueBLE(
        aviId: Long,
        hours: Int,
        minutes: Int,
        seconds: Int,
        callback: MessageResponseCallback<AcknowledgeMessageResponse>
    ) {
        bleService?.sensorTimer(aviId, TIMER_2, hours, minutes, seconds, callback)
    }


    /**
     * On multi-association hardware with an operable item, sends two associations in turn:
     * initialDimming for FIRST_EVENT, then finalDimming for SECOND_EVENT from the first one's
     * callback. Both levels come from the controller's configuration rather than from level, while
     * the hardware check and the associate call use the view model's item. Any other case goes to
     * the base implementation with level.
     */
    override fun sendBLEAssociation(controller: Controller, level: Int) {
        if (controller.operableItem != null && item.hardwareDescriptor.supportsMultiAssociation()) {
            associateAction(
                controller.operableItem.aviId,
                controller.controllerConfiguration.initialDimming,
                FIRST_EVENT,
                object : MessageResponseCallback<AcknowledgeMessageResponse> {
                    override fun onMessageEnd(
                        response: AcknowledgeMessageResponse?,
                        code: MessageResponseCode?
                    ) {
                        // The second association waits for the first acknowledgement but does not
                        // look at its code, so it is sent even after a failure; let re-checks
                        // operableItem before reading its aviId.
                        controller.operableItem?.let {
                            associateAction(
                                controller.operableItem.aviId,
                                controller.controllerConfiguration.finalDimming,
                                SECOND_EVENT,
                                object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                    // The second acknowledgement ends the sequence and is not
                                    // passed on.
                                    override fun onMessageEnd(
                                        response: AcknowledgeMessageResponse?,
                                        code: MessageResponseCode?
                                    ) {

                                    }
                                })
                        }

                    }
                })
        } else {
            super.sendBLEAssociation(controller, level)
        }
    }

    /**
     * With multi-association the level is associated with SECOND_EVENT for operableAviId; without
     * it, sensorDimming sets channel DIMMING_2 on the controller's aviId and operableAviId plays
     * no part.
     */
    fun saveDimLevelBLE(
        aviId: Long,
        operableAviId: Long,
        level: Int,
        callback: MessageResponseCallback<AcknowledgeMessageResponse>
    ) {
        if (item.hardwareDescriptor.supportsMultiAssociation()) {
            associateAction(operableAviId, level, SECOND_EVENT, callback)
        } else {
            bleService?.sensorDimming(aviId, DIMMING_2, level, callback)
        }
    }

    /**
     * Mirror of the dim-level variant: FIRST_EVENT for multi-association hardware, otherwise
     * channel DIMMING_1 on the controller's aviId.
     */
    fun saveMotionLevelBLE(
        aviId: Long,
        operableAviId: Long,
        level: Int,
        callback: MessageResponseCallback<AcknowledgeMessageResponse>
    ) {
        if (item.hardwareDescriptor.supportsMultiAssociation()) {
            associateAction(operableAviId, level, FIRST_EVENT, callback)
        } else {
            bleService?.sensorDimming(aviId, DIMMING_1, level, callback)
        }
    }

    /**
     * Constants shared through the companion; TAG labels this class's log lines.
     */
    companion object {
        val TIME_DELAY1_MINUTES_DEFAULT = 5
        val TIME_DELAY2_MINUTES_DEFAULT = 2
        val MOTION_LEVEL_DEFAULT = 100
        val DIM_LEVEL_DEFAULT = 50
        val CLOSED_LOOP_SETTINGS_DEFAULT = 204
        val SENSITIVITY_DEFAULT = 2
        private val TAG = McWongControllerDetailsViewModel::class.java.simpleName
        /**
         * Association target used by saveDimLevelBLE and saveMotionLevelBLE when the item has no
         * operable item.
         */
        val DEFAULT_ASSOCIATION_ID = 8000L

    }
}
