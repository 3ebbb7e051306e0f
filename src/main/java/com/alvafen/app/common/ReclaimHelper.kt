/*
 * Restores a mesh device that answers on the network but is missing from the current location,
 * using vendor and product codes it discovers by ping or that the caller passes in. The
 * two-argument reclaim stores the target id and sends a ping. After DEFAULT_SCAN_TIME it checks
 * whether onAviOnBleDataEvent recorded a reply from that id, and if so it hands the recorded codes
 * to the four-argument reclaim. That overload builds a lost device, saves it, reads its MAC and
 * clears the device-side schedules, groups, scenes or associations. It then pushes the creation to
 * the changes service and reports through Callback, unclaiming the id on any failure. targetAviId,
 * targetVendorCode, targetProductCode and found are shared between the ping listener and the timed
 * check, and reset clears them after each attempt.
 */
package com.alvafen.app.common

import android.os.Handler
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnNotificationsCenter
import com.alvafen.app.ble.gateway.csr.command.ControllerAssociationAction
import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb
import com.alvafen.app.ble.gateway.csr.command.parser.PingResponseParser
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MacAddressMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.changes.ChangesListener
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.AviOnBleDataEvent
import com.alvafen.domain.AviOnLocalNotificationActionType
import com.alvafen.domain.AviOnLocalNotificationCode
import com.alvafen.domain.AviOnLocalNotificationTargetItemType
import com.alvafen.domain.ControlledAction
import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.HardwareDescriptorableFactory
import com.alvafen.domain.Item
import com.alvafen.utilities.ConversionUtils
import java.util.UUID
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

/**
 * AndroidAnnotations bean whose generated subclass injects app and aviOnNotificationsCenter, which
 * is why the class is open and those fields are protected lateinit.
 */
@EBean
open class ReclaimHelper {

    // region Constants

    companion object {
        private val TAG = ReclaimHelper::class.java.simpleName
        /**
         * Milliseconds between sending the ping and checking found; later replies are ignored
         * because reset clears targetAviId.
         */
        private const val DEFAULT_SCAN_TIME = 5000L
    }

    // endregion

    // region Fields

    @App
    protected lateinit var app: AviOnApplication
    @Bean
    protected lateinit var aviOnNotificationsCenter: AviOnNotificationsCenter

    /**
     * Id whose ping reply is awaited; null means no discovery is running, so onAviOnBleDataEvent
     * ignores every event.
     */
    private var targetAviId: Long? = null
    /**
     * Taken from the ping reply and 0 until one is parsed; the four-argument reclaim treats 0 as
     * missing and unclaims.
     */
    private var targetVendorCode: Int = 0
    private var targetProductCode: Int = 0
    /**
     * Set on the first matching reply, so duplicate replies from the same id can't overwrite the
     * recorded codes.
     */
    private var found = false

    // endregion

    // region Helpers

    private fun reset() {
        // Clearing the target stops onAviOnBleDataEvent from matching further replies once an
        // attempt has ended.
        targetAviId = null
        targetVendorCode = 0
        targetProductCode = 0
        found = false
    }

    /**
     * Asks the BLE service to unclaim the id and reports onUnclaimed at once, without waiting for
     * the device; every failure path of reclaim ends here.
     */
    internal fun unclaim(aviId: Long, callback: Callback) {
        AviOnLogger.v(TAG, "Unclaiming orphan. AviId: $aviId")
        app.bleService.unclaim(aviId)
        callback.onUnclaimed()
    }

    // endregion

    // region Callback

    interface Callback {

        /**
         * Called after the id has been handed to unclaim, because codes were missing, the product
         * was unknown or the MAC read failed.
         */
        fun onUnclaimed()

        /**
         * Called with the created item once its MAC is saved and the creation is pushed;
         * device-side deletes may still be running.
         */
        fun onReclaimed(item: Item)

        /**
         * Called only from the timed check when no item outside the location answered the ping in
         * time.
         */
        fun onNotFound()
    }

    // endregion

    // region Event Listener

    fun onAviOnBleDataEvent(event: AviOnBleDataEvent) {
        // Only PING replies count, and only while a discovery runs; the empty check guards the
        // read of the first byte, which holds the verb code.
        if (targetAviId != null && event.bleData.isNotEmpty() && Verb.PING == Verb.fromCode(event.bleData[0])) {
            val avId = event.bleTarget
            targetAviId?.let {
                if (avId == it && !found) {
                    val foundItem = app.session.currentLocation.findItem(event.bleTarget)
                    // An id already in the current location is not an orphan, so found stays false
                    // and the timed check reports onNotFound.
                    if (!foundItem.isPresent) {
                        AviOnLogger.v(TAG, "Ping from avid: ${event.bleTarget}")
                        val ping = PingResponseParser(event.bleTarget, Verb.PING, Noun.NONE, event.bleData).pingResponse
                        targetVendorCode = ping.vendorId
                        targetProductCode = ping.productId
                        found = true
                    }
                }
            }
        }
    }

    // endregion

    // region Public Methods

    fun reclaim(aviId: Long, vendorCode: Int, productCode: Int, callback: Callback) {
        // Example: vendorCode 0 with productCode 5 falls to the final else and unclaims; a product
        // is only looked up when both are non-zero.
        if (vendorCode != 0 && productCode != 0) {
            AviOnLogger.v(TAG, "Adding orphan automatically. AviId: $aviId")
            val product = app.productsManager.find(vendorCode, productCode)
            if (product.isPresent) {
                val device: Item = when {
                    // The id fills the UUID's high 64 bits and the low bits are zero, so aviId 7
                    // gives UUID(7, 0).
                    product.get().isController -> HardwareDescriptorableFactory.createLostDevice(product.get(), UUID(aviId, 0))
                    product.get().isRab -> HardwareDescriptorableFactory.createLostDevice(product.get(), UUID(aviId, 0))
                    else -> HardwareDescriptorableFactory.createLostDevice(product.get(), UUID(aviId, 0))
                }

                with(device) {
                    this.aviId = aviId
                    name = "Restored device #$aviId"

                    // Save device.
                    app.session.currentLocation.addItem(this)
                    app.session.save()

                    AviOnLogger.v(TAG, "Attempting to read orphans MAC. AviId: $aviId")
                    app.bleService.readMacAddress(aviId, object : MessageResponseCallback<MacAddressMessageResponse> {
                        override fun onMessageEnd(response: MacAddressMessageResponse, responseCode: MessageResponseCode) {
                            AviOnLogger.v(TAG, "Attempt to read orphans MAC result. AviId: $aviId code: $responseCode")
                            if (responseCode.isSuccess) {
                                AviOnLogger.v(TAG, "AviId: $aviId MAC address: ${response.macAddress}")
                                (device as HardwareDescriptorable).hardwareDescriptor.setMacAddress(response.macAddress)
                                app.session.save()
                                // Rab products skip all device-side cleanup and configuration.
                                // Others have their schedules deleted first, then associations for
                                // controllers, or groups followed by scenes otherwise, and each
                                // step runs whatever code the previous one returned.
                                if(!product.get().isRab){
                                    AviOnLogger.v(TAG, "Removing orphans schedules. AviId: $aviId")
                                    app.bleService.deleteAllSchedules(aviId, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                        override fun onMessageEnd(response: AcknowledgeMessageResponse, responseCode: MessageResponseCode) {
                                            if (product.get().isController) {
                                                AviOnLogger.v(TAG, "Removing orphans associations. AviId: $aviId")
                                                app.bleService.deleteAllAssociations(aviId, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                                    override fun onMessageEnd(response: AcknowledgeMessageResponse, responseCode: MessageResponseCode) {
                                                        // Nothing to do once associations are removed.
                                                    }
                                                })
                                            } else {
                                                AviOnLogger.v(TAG, "Removing orphans groups. AviId: $aviId")
                                                app.bleService.deleteAllGroupsOnDevice(aviId, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                                    override fun onMessageEnd(response: AcknowledgeMessageResponse, responseCode: MessageResponseCode) {
                                                        AviOnLogger.v(TAG, "Removing orphans scenes. AviId: $aviId")
                                                        app.bleService.deleteAllScenes(aviId, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                                            override fun onMessageEnd(response: AcknowledgeMessageResponse, responseCode: MessageResponseCode) {
                                                                // Nothing to do once scenes are removed.
                                                            }
                                                        })
                                                    }
                                                })
                                            }
                                        }
                                    })

                                    // Runs right after deleteAllSchedules is issued rather than
                                    // when it completes, so the configuration is set while the
                                    // deletes are still pending.
                                    if (product.get().isController)  setControllerConfigurationType(device as Controller)
                                }

                                AviOnLogger.v(TAG, "Pushing changes to server. AviId: $aviId")
                                // Runs for every product type once the MAC is saved, independent
                                // of the device-side deletes.
                                app.changesService.itemCreated(device)
                                // Register item in changes listener
                                ChangesListener.getInstance().register(device)
                                AviOnLogger.v(TAG, "Pushed changes to server. AviId: $aviId")
                                callback.onReclaimed(device)

                            } else {
                                AviOnLogger.v(TAG, "Attempting to unclaim due to MAC request error. AviId: $aviId")
                                unclaim(aviId, callback) // Forget AvId.
                                // unclaim has already reported onUnclaimed before the item is
                                // removed and the session saved.
                                app.session.currentLocation.removeItem(device)
                                app.session.save()
                            }
                        }
                    })
                }
            } else {
                AviOnLogger.v(TAG, "Attempting to unclaim due to product non existant. AviId: $aviId")
                unclaim(aviId, callback) // Forget AvId.
            }
        } else {
            AviOnLogger.v(TAG, "Attempting to unclaim due to product and vendor info missing. AviId: $aviId")
            unclaim(aviId, callback) // Forget AvId.
        }
        // Runs synchronously after the MAC read is issued, so the fields are cleared and the
        // notification is marked resolved before the MAC result arrives, on every path including
        // unclaims.
        reset()
        aviOnNotificationsCenter.updateLocalNotificationToResolved(
                code = AviOnLocalNotificationCode.ITEM_NOT_IN_ACCOUNT,
                linkedObjectUUID = aviId,
                targetItemType = AviOnLocalNotificationTargetItemType.ITEM,
                action = AviOnLocalNotificationActionType.RECOVER_MESH_DEVICE)
    }

    /**
     * Picks the configuration from the type the changes service returns for the controller's
     * vendor and product ID; any other type only gets config.type set.
     */
    fun setControllerConfigurationType(controller: Controller) {
        val config = controller.controllerConfiguration
        val changesService = app.changesService
        val type = changesService.getControllerConfigurationType(controller.hardwareDescriptor.vendor, controller.hardwareDescriptor.productID)
        config.type = type
        // ECO_SENSOR copies the product's event1 values as the active state and its event2 values
        // as the standby state, converting the two sensitivities from percentages to the 0 to 255
        // range.
        if (ControllerConfiguration.Type.ECO_SENSOR == config.type) {
            val product = controller.hardwareDescriptor.product
            config.duration = product.event1Duration
            config.cct = product.event1CCT
            config.initialDimming = product.event1Dim
            config.standbyCCT = product.event2CCT
            config.standByDim = product.event2Dim
            config.standByDuration = product.event2Duration
            config.isEvent2Active = product.isEvent2Active
            config.isDuskToDawnActive = product.daylightMode
            config.motionSensitivity = ConversionUtils.convertPercentageToValue0to255(product.motionSensitivity)
            config.photocell = ConversionUtils.convertPercentageToValue0to255(product.luxSensitivity)
        } else if (ControllerConfiguration.Type.MC_WONG_SENSOR == config.type) {
            // MC_WONG_SENSOR gets two controlled actions, each listing the dim-value action code
            // followed by a level: the first dims to 255 to match initialDimming, the second to
            // 128 to match finalDimming.
            val primaryAction = ControlledAction(1, 8000L)
            primaryAction.primaryAction = listOf(ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_DIM_VALUE.code.toInt(), 255)
            config.initialDimming = 255

            val secondaryAction = ControlledAction(2, 8000L)
            secondaryAction.primaryAction = listOf(ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_DIM_VALUE.code.toInt(), 128)
            config.finalDimming = 128

            controller.addControlledItem(primaryAction)
            controller.addControlledItem(secondaryAction)
        }
    }

    /**
     * Must run on a thread with a Looper, since Handler() binds to the calling thread's one; a
     * second call before the timer fires overwrites targetAviId, so only one discovery can run at
     * a time.
     */
    fun reclaim(aviId: Long, callback: Callback) {
        targetAviId = aviId
        AviOnLogger.v(TAG, "Pinging to location")
        // The reply lambda does nothing; found can only become true when onAviOnBleDataEvent
        // receives the matching PING data.
        app.bleService.ping(0L) { _, _ -> }

        // Give devices time to respond to the ping.
        Handler().postDelayed({
            // Example: a reply within 5000 ms sets found and the recorded codes are passed on;
            // otherwise the fields are cleared and onNotFound is reported.
            if (found) {
                reclaim(aviId, targetVendorCode, targetProductCode, callback)
            } else {
                reset()
                callback.onNotFound()
            }
        }, DEFAULT_SCAN_TIME)
    }

    // endregion
}
