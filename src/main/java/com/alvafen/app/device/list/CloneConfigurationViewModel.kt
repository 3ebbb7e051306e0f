/*
 * Copies one controller's configuration onto other controllers of the same configuration type,
 * then pushes it to each device over BLE. cloneConfiguration runs on a background thread. It first
 * writes the settings into the session model, announces each change and saves the session. It then
 * walks the selection one controller at a time, running a type-specific chain of asynchronous
 * writes in which each write starts from the previous write's onMessageEnd, and the chain's last
 * callback advances to the next controller. The sensor and backlight types reuse one injected
 * details view model per type, and the strictly serial order keeps those reuses from overlapping.
 */
package com.alvafen.app.device.list

import com.alvafen.app.ble.BluetoothLeService
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.changes.ChangesListener
import com.alvafen.app.common.ItemViewModel
import com.alvafen.app.device.details.CreeBacklightControllerDetailsViewModel
import com.alvafen.app.device.details.EcoControllerDetailsViewModel
import com.alvafen.app.device.details.McWongControllerDetailsViewModel
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.domain.ALSMode
import com.alvafen.domain.ControlledAction
import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.Location
import com.alvafen.domain.MotionSensorMode
import com.alvafen.domain.OccupancyMode
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

/**
 * AndroidAnnotations bean. The item is the source controller whose settings are cloned and whose
 * type decides which controllers qualify as targets. The view context receives the start and
 * completion notices of a clone run.
 */
@EBean
open class CloneConfigurationViewModel : ItemViewModel<Controller, CloneConfigurationViewModelContext>() {

    /**
     * Injected once and reused for every ECO_SENSOR target in a clone run. Its flags and locator
     * are set again before each controller's chain starts.
     */
    @Bean
    protected lateinit var ecoControllerDetailsViewModel: EcoControllerDetailsViewModel

    /**
     * Injected once and reused for every MC_WONG_SENSOR target. It is reconfigured per controller
     * in the same way as the ECO_SENSOR view model.
     */
    @Bean
    protected lateinit var mcWongControllerDetailsViewModel: McWongControllerDetailsViewModel

    /**
     * Injected once and reused for every CREE_BACKLIGHT target. It is reconfigured per controller
     * before its single write.
     */
    @Bean
    protected lateinit var creeBacklightControllerDetailsViewModel: CreeBacklightControllerDetailsViewModel

    /**
     * Used only as the final step of the MC_WONG_SENSOR chain, where it migrates behaviors for the
     * controller and then advances to the next controller.
     */
    @Bean
    protected lateinit var scheduleAndScenesHelper: ScheduleAndScenesHelper

    private val TAG = CloneConfigurationViewModel::class.java.simpleName

    /**
     * Must run before cloneConfiguration, because start and completion are reported through the
     * view set here.
     */
    fun initialize(cloneConfigurationViewModelContext: CloneConfigurationViewModelContext) {
        view = cloneConfigurationViewModelContext
    }

    /**
     * Supplies the target choices for the current source controller. These are controllers of the
     * current location with the same configuration type that are not battery powered, excluding
     * the source itself, sorted by name. The list is empty when there is no current location.
     */
    fun getControllers(): List<Controller> {
        return getControllersOfSameKindAndNonBattery(item, session.currentLocation)
    }

    /**
     * AndroidAnnotations runs this on a background thread by overriding it, which is why it stays
     * open. All model changes and the session save finish before any BLE write starts, so the
     * stored settings do not depend on device replies. Completion is reported whatever code the
     * last controller returns, including FAIL.
     */
    @Background
    open fun cloneConfiguration(controllersSelection: List<Controller>) {

        AviOnLogger.d(TAG, "cloneConfiguration, size: ${controllersSelection.size}")

        // Reported before any model change or BLE write takes place.
        view.onCloneConfigurationStarted()

        // copy the settings of the current controller into every selected controller and publish the changes
        controllersSelection.forEach { controller ->
            val controllerObject = session.currentLocation.findItem(controller.locator) as Controller
            // The cast assumes each selected locator resolves to a Controller in the current
            // location. The settings are copied onto the instance found there.
            controllerObject.cloneSettingsFrom(this.item)
            // Each updated controller is announced first to the global changes listener and then
            // to the changes service, in that order, before the session is saved.
            ChangesListener.getInstance().notifyChanges(controllerObject)
            changesService.itemUpdated(controllerObject)
        }

        // A single save covers every cloned controller. It runs once after the loop, not once per
        // controller.
        session.save()

        // An empty selection reaches this call after the session is already saved, and
        // processSelectedControllers then reports completion straight away.
        processSelectedControllers(controllersSelection.iterator(),
                object : MessageResponseCallback<AcknowledgeMessageResponse> {
                    // Response and code are ignored, so the same completion notice follows a
                    // success, a FAIL from an unsupported type or any other result of the last
                    // controller.
                    override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                        view.onCloneConfigurationCompleted()
                    }
                }
        )

    }

    // Sends the configuration to each controller in turn; the next one starts when the previous one has finished
    private fun processSelectedControllers(controllersIterator: Iterator<Controller>, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {

        // An empty iterator is completed directly and reported as SUCCESS.
        if (!controllersIterator.hasNext()) {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS)
            return
        }
        // Consumes one controller. The shared iterator is the only thing that carries progress
        // between the recursive calls.
        val controller: Controller = controllersIterator.next()
        val controllerObjectId = controller.aviId
        // The type of this configuration selects the write chain below, and its fields supply
        // every value that is sent.
        val controllerConfig = controller.controllerConfiguration

        // Continuation handed to the last step of this controller's chain. While controllers
        // remain, it re-enters this method with the same iterator and outer callback. Otherwise it
        // forwards the last controller's response and code, so earlier controllers' codes never
        // reach the outer callback. When a branch calls it synchronously, as the unsupported-type
        // and empty-scene branches do, the recursion nests on the current stack.
        val nextCallback: MessageResponseCallback<AcknowledgeMessageResponse> = object : MessageResponseCallback<AcknowledgeMessageResponse> {
            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                if (controllersIterator.hasNext()) {
                    processSelectedControllers(controllersIterator, callback)
                } else {
                    callback.onMessageEnd(response, code)
                }
            }
        }
        // Each branch must end by invoking nextCallback exactly once, either directly or at the
        // end of its chain. A branch that never invokes it halts the walk, and no completion is
        // reported.
        when (controllerConfig.type) {
            ControllerConfiguration.Type.GENERIC -> {

                AviOnLogger.d(TAG, "Type.GENERIC controllerId: $controllerObjectId")

                // Generic controllers are associated with index 0, unlike scene controllers, which
                // pass each controlled action's own index.
                bleService?.associate(controller, nextCallback, 0)
            }
            ControllerConfiguration.Type.ECO_SENSOR -> {

                AviOnLogger.d(TAG, "Type.ECO_SENSOR controllerId: $controllerObjectId")

                // These three flags are set again for every ECO_SENSOR target, before initialize,
                // because the same view model instance serves all of them.
                ecoControllerDetailsViewModel.doPing = false
                ecoControllerDetailsViewModel.avoidReRegister = true
                ecoControllerDetailsViewModel.avoidReadConfiguration = true
                // Repoints the shared view model at this controller. This cannot interleave with
                // another controller's chain, because the previous chain has already ended by the
                // time nextCallback reached this method.
                ecoControllerDetailsViewModel.initialize(controller.locator)

                // Duration is split by 60 into minutes and leftover seconds. For example, 125
                // becomes (2, 5).
                val duration1 = durationToMinutesAndSeconds(controllerConfig.duration)
                // This is the first of ten ECO_SENSOR writes. Each one starts only inside the
                // previous write's onMessageEnd, and no step checks the code, so a failed write
                // does not stop the later ones.
                ecoControllerDetailsViewModel.saveDuration1BLE(controllerObjectId, duration1.first, duration1.second,
                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                                // standByDuration is split the same way and sent together with the
                                // dusk-to-dawn flag.
                                val duration2 = durationToMinutesAndSeconds(controllerConfig.standByDuration)
                                ecoControllerDetailsViewModel.saveDuration2BLE(controllerObjectId, duration2.first, duration2.second, controllerConfig.isDuskToDawnActive,
                                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                                                // The dim levels go first as initialDimming and then
                                                // as finalDimming. The colour temperatures follow as
                                                // cct and then standbyCCT.
                                                ecoControllerDetailsViewModel.saveDim1BLE(controllerObjectId, controllerConfig.initialDimming,
                                                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                                            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                                                                ecoControllerDetailsViewModel.saveDim2BLE(controllerObjectId, controllerConfig.finalDimming,
                                                                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                                                            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                                                                                ecoControllerDetailsViewModel.saveCCT1BLE(controllerObjectId, controllerConfig.cct,
                                                                                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                                                                            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                                                                                                ecoControllerDetailsViewModel.saveCCT2BLE(controllerObjectId, controllerConfig.standbyCCT,
                                                                                                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                                                                                            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                                                                                                                // the sensor mode is always sent as AUTO
                                                                                                                ecoControllerDetailsViewModel.saveModeBLEOnly(
                                                                                                                        controllerObjectId,
                                                                                                                        BluetoothLeService.EatonSensorMode.AUTO,
                                                                                                                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                                                                                                            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                                                                                                                                // motionSensitivity is passed exactly as stored,
                                                                                                                                // without any conversion in this class.
                                                                                                                                ecoControllerDetailsViewModel.saveMotionValueBLEOnly(
                                                                                                                                        controllerObjectId,
                                                                                                                                        controllerConfig.motionSensitivity,
                                                                                                                                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                                                                                                                            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                                                                                                                                                // photocell is sent through the ECO view model's
                                                                                                                                                // photocell value write. The MC_WONG chain uses a
                                                                                                                                                // raw-value write for the same field.
                                                                                                                                                ecoControllerDetailsViewModel.savePhotocellValueBLE(controllerObjectId, controllerConfig.photocell,
                                                                                                                                                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                                                                                                                                            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                                                                                                                                                                // This is the last ECO_SENSOR write. It receives
                                                                                                                                                                // standByDuration unsplit, together with three
                                                                                                                                                                // flags, and hands nextCallback on, so the next
                                                                                                                                                                // controller starts only after this reply.
                                                                                                                                                                ecoControllerDetailsViewModel.saveSensorModeBLE(controllerObjectId,
                                                                                                                                                                        controllerConfig.isActive,
                                                                                                                                                                        controllerConfig.isEvent2Active,
                                                                                                                                                                        controllerConfig.isDuskToDawnActive,
                                                                                                                                                                        controllerConfig.standByDuration,
                                                                                                                                                                        nextCallback)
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
                        })
            }
            // MC_WONG_SENSOR targets get ten writes followed by a behavior migration, each step
            // started from the previous one's onMessageEnd without checking the code.
            ControllerConfiguration.Type.MC_WONG_SENSOR -> {

                AviOnLogger.d(TAG, "Type.MC_WONG_SENSOR controllerId: $controllerObjectId")

                // Same flag and initialize sequence as the ECO_SENSOR branch, applied here to the
                // shared MC_WONG_SENSOR view model.
                mcWongControllerDetailsViewModel.doPing = false
                mcWongControllerDetailsViewModel.avoidReRegister = true
                mcWongControllerDetailsViewModel.avoidReadConfiguration = true

                mcWongControllerDetailsViewModel.initialize(controller.locator)

                // initialDimming is sent as the motion level here, and finalDimming is sent later
                // as the dim level.
                mcWongControllerDetailsViewModel.saveMotionLevelBLE(controllerObjectId, controllerConfig.initialDimming,
                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                                // initialDelay is split into hours, minutes and seconds. For
                                // example, 3725 becomes (1, 2, 5).
                                val time1 = delayToHoursMinutesAndSeconds(controllerConfig.initialDelay)
                                mcWongControllerDetailsViewModel.saveTime1ValueBLE(controllerObjectId, time1.first, time1.second, time1.third,
                                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                                                mcWongControllerDetailsViewModel.saveDimLevelBLE(controllerObjectId, controllerConfig.finalDimming,
                                                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                                            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                                                                // finalDelay is split the same way for the second
                                                                // time value.
                                                                val time2 = delayToHoursMinutesAndSeconds(controllerConfig.finalDelay)
                                                                mcWongControllerDetailsViewModel.saveTime2ValueBLE(controllerObjectId,
                                                                        time2.first, time2.second, time2.third,
                                                                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                                                            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                                                                                mcWongControllerDetailsViewModel.saveSensitivityBLE(controllerObjectId, controllerConfig.sensitivity,
                                                                                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                                                                            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                                                                                                mcWongControllerDetailsViewModel.savePhotocellRawValueBLE(controllerObjectId, controllerConfig.photocell,
                                                                                                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                                                                                            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                                                                                                                // Stored integer codes are turned into enum values
                                                                                                                // through fromCode before sending. Occupancy mode
                                                                                                                // and ALS mode below are converted the same way.
                                                                                                                mcWongControllerDetailsViewModel.saveSensorModeBLE(controllerObjectId, MotionSensorMode.fromCode(controllerConfig.motionOperationMode),
                                                                                                                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                                                                                                            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                                                                                                                                mcWongControllerDetailsViewModel.saveSensorOccupancyModeBLE(controllerObjectId, OccupancyMode.fromCode(controllerConfig.occupancyMode),
                                                                                                                                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                                                                                                                            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                                                                                                                                                mcWongControllerDetailsViewModel.saveALSModeModeBLE(controllerObjectId, ALSMode.fromCode(controllerConfig.alsMode),
                                                                                                                                                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                                                                                                                                            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                                                                                                                                                                mcWongControllerDetailsViewModel.saveALSLuxValueBLE(controllerObjectId, controllerConfig.alsValue,
                                                                                                                                                                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                                                                                                                                                            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                                                                                                                                                                                // Migration runs only after the ALS lux write has
                                                                                                                                                                                // ended. It is the step that advances the walk to
                                                                                                                                                                                // the next controller.
                                                                                                                                                                                scheduleAndScenesHelper.migrateBehaviorsForControllerItem(controllerObjectId, nextCallback)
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
                                        })
                            }
                        })

            }
            ControllerConfiguration.Type.CREE_BACKLIGHT -> {
                AviOnLogger.d(TAG, "Type.CREE_BACKLIGHT controllerId: $controllerObjectId")

                // Same flag and initialize sequence as the sensor branches, applied to the shared
                // CREE_BACKLIGHT view model.
                creeBacklightControllerDetailsViewModel.doPing = false
                creeBacklightControllerDetailsViewModel.avoidReRegister = true
                creeBacklightControllerDetailsViewModel.avoidReadConfiguration = true

                creeBacklightControllerDetailsViewModel.initialize(controller.locator)

                // The whole backlight configuration goes in one call: the background colour
                // converted with toInt, then intensity, on state and tone flag. Its reply advances
                // the walk directly.
                creeBacklightControllerDetailsViewModel.saveCreeConfigBLE(
                        controllerObjectId,
                        controllerConfig.backgroundColor.toInt(),
                        controllerConfig.intensity,
                        controllerConfig.isOn,
                        controllerConfig.isToneOn,
                        nextCallback)
            }
            ControllerConfiguration.Type.SCENE_CONTROLLER -> {
                AviOnLogger.d(TAG, "Type.SCENE_CONTROLLER controllerId: $controllerObjectId")

                // A scene controller with no controlled actions counts as a success without any
                // BLE traffic. This check also keeps associateSceneController from receiving an
                // empty iterator.
                if (controller.controlledActions.isEmpty()) {
                    nextCallback.onMessageEnd(null, MessageResponseCode.SUCCESS)
                } else {
                    // Otherwise the controller is associated once per controlled action, in
                    // iteration order, before the walk moves on.
                    associateSceneController(controller.controlledActions.iterator(), controller, nextCallback)
                }
            }
            else -> {
                // Other types are reported as FAIL, but nextCallback still moves on, so an
                // unsupported target does not stop the remaining controllers.
                nextCallback.onMessageEnd(null, MessageResponseCode.FAIL)
            }
        }
    }

    /**
     * Associates the controller once for each controlled action, passing that action's index, one
     * association after another. The final association's response and code go to callback. The
     * iterator must hold at least one element, because next is called without a hasNext check.
     */
    private fun associateSceneController(controlledItemsIterator: Iterator<ControlledAction>,
                                         controller: Controller,
                                         callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        val controlledItemTemp = controlledItemsIterator.next()
        // Same continuation pattern as in processSelectedControllers: it recurses while actions
        // remain, and codes from earlier associations are dropped.
        val nextCallback: MessageResponseCallback<AcknowledgeMessageResponse> = object : MessageResponseCallback<AcknowledgeMessageResponse> {
            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                if (controlledItemsIterator.hasNext()) {
                    associateSceneController(controlledItemsIterator, controller, callback)
                } else {
                    callback.onMessageEnd(response, code);
                }
            }
        }
        bleService?.associate(controller, nextCallback, controlledItemTemp.index);
    }

    /**
     * Integer division gives whole minutes, and the remainder gives seconds. For example, 125
     * gives minutes 2 and seconds 125 - 120 = 5. For negative input, Kotlin truncates toward zero,
     * so -65 gives (-1, -5).
     */
    internal fun durationToMinutesAndSeconds(duration: Int): Pair<Int, Int> {
        val minutes = duration / 60
        val seconds = duration - minutes * 60
        return Pair(minutes, seconds)
    }

    /**
     * Successive integer division by 3600 and then by 60. For 3725, hours = 1, the remainder 125
     * gives minutes = 2, and seconds = 3725 - 3600 - 120 = 5. Hours are not capped, so 90000 gives
     * (25, 0, 0).
     */
    internal fun delayToHoursMinutesAndSeconds(delay: Int): Triple<Int, Int, Int> {
        val hours = delay / 3600
        val minutes = (delay - hours * 3600) / 60
        val seconds = delay - hours * 3600 - minutes * 60
        return Triple(hours, minutes, seconds)
    }

    /**
     * Static so the filtering can run without a view model instance. JvmStatic also exposes it as
     * a plain static method to Java callers.
     */
    companion object {
        /**
         * Obtain the list of controllers from a location whose ControllerConfiguration.Type is equal to the Type of
         * the controller parameter and that are not powered by a battery, sorted by name
         *
         * @param baseController the base controller we are filtering from
         * @param location related location
         * @return the list of controllers rejecting the baseController
         */
        @JvmStatic
        fun getControllersOfSameKindAndNonBattery(baseController: Controller, location: Location?): List<Controller> {
            // A null location short-circuits to an empty mutable list. The source is excluded by
            // aviId comparison, so any controller sharing its aviId is dropped as well.
            return location?.let { location ->
                location.controllers.filter { it: Controller ->
                    !it.hardwareDescriptor.isBatteryPowered && it.aviId != baseController.aviId
                            && it.controllerConfiguration.type == baseController.controllerConfiguration.type
                }.sortedBy {
                    // sortedBy is stable, so controllers with equal names keep the order they had
                    // in location.controllers.
                    it.name
                }
            }
                    ?: mutableListOf()
        }
    }
}
