/*
 * A settings view model for one operable item that talks to the device over the BLE service. It
 * pings the device and reads its date, time, dim level, color, candlelight configuration and
 * speaker mode, then pushes the answers into LiveData observables for the screen. init must run
 * before the other calls: it sets up hardwareDescriptorUtils from the item and registers this
 * Subscriber with the event manager. Device answers arrive on callbacks, so observables are mostly
 * updated with postValue, and speaker answers return through the onDevice methods, which clear
 * reachingSpeaker. When the mesh is not active, speaker writes are stored on the item and handed
 * to the change services instead of being sent, and unclaiming goes through unClaimProcess once
 * initUnclaim has set it up.
 */
package com.alvafen.app.settings.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.alvafen.app.AviOnApplication
import com.alvafen.app.ble.response.FirmwareVersionMessageResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.ble.response.PingMessageResponse
import com.alvafen.app.ble.response.ReadDateMessageResponse
import com.alvafen.app.ble.response.ReadTimeMessageResponse
import com.alvafen.app.ble.response.SpeakerModeMessageResponse
import com.alvafen.app.ble.response.event.FirmwareVersionPushEvent
import com.alvafen.app.ble.response.dimming.ReadDimMessageResponse
import com.alvafen.app.changes.ChangesListener
import com.alvafen.app.common.DiscoverHelper
import com.alvafen.app.common.UnclaimInterface
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.settings.activity.DeviceActiveSpeakerMode
import com.alvafen.app.settings.activity.SpeakerMessageFromDeviceWrapper
import com.alvafen.app.settings.model.DimmingViewDataItem
import com.alvafen.app.settings.model.SpeakerViewDataItem
import com.alvafen.domain.Device
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.LumenPreset
import com.alvafen.domain.User
import com.alvafen.event.Subscriber
import java.text.SimpleDateFormat
import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

@EBean
open class OperableItemSettingsViewModel : SettingsViewModel(), Subscriber {

    companion object {
        internal val TAG: String = OperableItemSettingsViewModel::class.java.simpleName
        /**
         * Posted to checkDeviceResponse when the ping in checkDeviceIssues succeeds; every other
         * value there comes from the DiscoverHelper result.
         */
        const val PING_DEVICE_FOUND = 99
    }

    var mockForceSuccessMessages = false

    /**
     * True while a speaker read or mode write waits for an answer: read and sendSpeakerModeMessage
     * raise it, and onDeviceActiveModeUpdated and onDeviceMessageUpdated clear it.
     */
    var reachingSpeaker = MutableLiveData(false)

    /**
     * Carries both the ping result and the discovery result of checkDeviceIssues; each call to
     * that method replaces it with a fresh instance.
     */
    private var checkDeviceResponse = MutableLiveData<Int>()

    @Bean
    protected lateinit var discoverHelper: DiscoverHelper

    @AfterInject
    fun afterInject() {
        // The callback reads the checkDeviceResponse property when it fires, so discovery results
        // land in the LiveData returned by the latest checkDeviceIssues call; postValue lets it
        // fire from any thread.
        discoverHelper.callback = object : DiscoverHelper.Callback {
            override fun onResult(result: Int) {
                checkDeviceResponse.postValue(result)
            }
        }
    }

    /**
     * item is used only after super.init; the cast throws ClassCastException for an item that is
     * not HardwareDescriptorable.
     */
    override fun init(context: Context, itemLocator: ItemLocator) {
        super.init(context, itemLocator)
        hardwareDescriptorUtils.init(item as HardwareDescriptorable)
        eventManager.register(this)
    }

    /**
     * Only a ping whose code is not FAIL and whose flags equal DATE_TIME_SET leads to the date and
     * time reads, and these are two separate requests answered independently, so one can load
     * without the other. A failed date or time read reports nothing at all.
     */
    override fun fetchDate(onDateTimeUpdateEvent: OnDateTimeUpdateEvent) {
        val aviId = item.aviId
        BLEService?.ping(aviId, object : MessageResponseCallback<MessageResponse> {
            override fun onMessageEnd(responseMessage: MessageResponse?, code: MessageResponseCode?) {
                if (responseMessage == null) {
                    onDateTimeUpdateEvent.onDateAndTimeNotUpdated()
                } else {
                    // An unanswered ping ends with an empty response (FAIL), reported as not updated.
                    val pingResponse = responseMessage as? PingMessageResponse
                    // A response that is not a PingMessageResponse gives null flags and goes to
                    // the else branch, as does any flag value other than exactly DATE_TIME_SET.
                    if (processPingInfo(responseMessage, code!!) && PingMessageResponse.PingFlags.DATE_TIME_SET == pingResponse?.flags) {
                        BLEService?.readDate(aviId, object : MessageResponseCallback<MessageResponse> {
                            override fun onMessageEnd(responseMessage: MessageResponse?, code: MessageResponseCode?) {
                                if (MessageResponseCode.SUCCESS == code) {
                                    val readDateResponse = responseMessage as ReadDateMessageResponse
                                    // US English month abbreviation, two-digit day and four-digit
                                    // year, whatever the phone's locale.
                                    val format = SimpleDateFormat("MMM dd, yyyy", java.util.Locale.US)
                                    if (!User.getInstance().credentials.isTestAccount)
                                        onDateTimeUpdateEvent.onDateInfoLoaded(format.format(readDateResponse.dateFromDevice))
                                    else onDateTimeUpdateEvent.onDateInfoLoaded(format.format(readDateResponse.dateFromDevice))
                                }
                            }
                        })
                        BLEService?.readTime(aviId, object : MessageResponseCallback<MessageResponse> {
                            override fun onMessageEnd(responseMessage: MessageResponse?, code: MessageResponseCode?) {
                                if (MessageResponseCode.SUCCESS == code) {
                                    val readTime = responseMessage as ReadTimeMessageResponse
                                    // 24-hour clock with seconds, so half past two in the
                                    // afternoon shows as 14:30:00.
                                    val format = SimpleDateFormat("HH:mm:ss", java.util.Locale.US)
                                    if (!User.getInstance().credentials.isTestAccount)
                                        onDateTimeUpdateEvent.onTimeInfoLoaded(format.format(readTime.timeFromDevice))
                                    else onDateTimeUpdateEvent.onTimeInfoLoaded(format.format(readTime.timeFromDevice))
                                }
                            }
                        })
                    } else {
                        onDateTimeUpdateEvent.onDateAndTimeNotUpdated()
                    }
                }
            }
        })
    }

    /**
     * Skipped without a BLE service or a hardware descriptor; the success flag returned by
     * processPingInfo is ignored here.
     */
    override fun ping() {
        if (BLEService == null || !item.isHardwareDescriptorable) {
            return
        }

        BLEService?.readAllMicrocontrollersVersion(item as HardwareDescriptorable, object : MessageResponseCallback<MessageResponse> {
            override fun onMessageEnd(responseMessage: MessageResponse?, code: MessageResponseCode?) {
                processPingInfo(responseMessage, code!!)
            }
        })
    }

    /**
     * Returns true for every code except FAIL, even when the response carries no firmware version.
     */
    fun processPingInfo(responseMessage: MessageResponse?, code: MessageResponseCode): Boolean {
        // The version read is stored in the item (a new one goes to the server) and shown by an open info dialog.
        (responseMessage as? FirmwareVersionMessageResponse)?.let {
            session.recordFirmware(item as HardwareDescriptorable, it.version, it.microcontrollerId)
            eventManager.post(FirmwareVersionPushEvent(item.aviId, it))
        }
        return MessageResponseCode.FAIL != code
    }

    /**
     * Reads only while the mesh is active and no scene mode has been created. The dim read's
     * callback then sends the color and candlelight reads, and the speaker-mode read is sent
     * alongside the dim read rather than after it.
     */
    override fun read() {
        val bleService = BLEService ?: return
        if (bleService.isMeshActive && !inSceneModeCreated) {
            bleService.readDim(item.aviId, object : MessageResponseCallback<MessageResponse> {
                override fun onMessageEnd(responseMessage: MessageResponse?, code: MessageResponseCode?) {
                    AviOnLogger.i(TAG, "readDim code: " + code!!.name)
                    if (MessageResponseCode.FAIL != code) {
                        val readDimResponse = responseMessage as ReadDimMessageResponse

                        // The item model is changed on the callback thread; only the observable
                        // copy is changed on the UI thread.
                        item.dim(readDimResponse.dimming.toInt())

                        AviOnApplication.getInstance().currentActivity.runOnUiThread {
                            // update observable item
                            val observableDimmingItem = dimmingObservableItem.value as DimmingViewDataItem?

                            if (observableDimmingItem != null) {
                                observableDimmingItem.dimming = readDimResponse.dimming.toInt()
                                observableDimmingItem.dimmingGroupIsMixed = false
                                observableDimmingItem.isFromUser = true

                                // The same DimmingViewDataItem instance is modified and posted
                                // again, so observers receive the new level.
                                dimmingObservableItem.postValue(observableDimmingItem)
                            }
                        }
                    }

                    // These reads sit outside the FAIL check, so they are sent whether or not the
                    // dim read succeeded.
                    if (item.supportColor()!!) {
                        bleService.readColor(item.aviId, ReadColorCallback(this@OperableItemSettingsViewModel))
                    }

                    if (item.supportCandlelight()!!) {
                        bleService.readConfiguration(item.aviId, 14, ReadConfigurationCallback(this@OperableItemSettingsViewModel))
                    }
                }
            })

            // Read speaker mode from device
            if (supportsSpeaker() && session.isBLEServiceAvailable) {
                // reachingSpeaker is raised before the request so the screen can show it is
                // waiting for the speaker's answer.
                if (this.BLEService?.isMeshActive!!) {
                    reachingSpeaker.postValue(true)
                    this.BLEService?.readSpeakerBTMode(item.aviId, ReadSpeakerBTModeCallback(this@OperableItemSettingsViewModel))
                }
            }
        }
    }

    /**
     * Without a BLE service no ping is sent and the returned LiveData stays empty.
     */
    fun checkDeviceIssues(): LiveData<Int> {
        checkDeviceResponse = MutableLiveData()
        BLEService?.ping(item.aviId, object : MessageResponseCallback<MessageResponse> {
            override fun onMessageEnd(responseMessage: MessageResponse?, code: MessageResponseCode?) {
                if (code!!.isSuccess) {
                    checkDeviceResponse.postValue(PING_DEVICE_FOUND)
                } else {
                    // On a failed ping the device is searched for by its MAC address, and the
                    // discovery result reaches the caller through the callback set in afterInject.
                    discoverHelper.discover((item as HardwareDescriptorable).hardwareDescriptor.macAddress)
                }
            }
        })
        return checkDeviceResponse
    }

    /**
     * With the mesh active, the new mode is written to the device together with the previously
     * stored mode, which is null when the stored value is neither 0 nor 1.
     */
    fun sendSpeakerModeMessage(speakerMode: SpeakerModeMessageResponse.SpeakerMode) {
        // stored speaker mode: 0 is master, 1 is satellite
        val currentSpeakerMode = when(item.speakerMode) {
            0 -> SpeakerModeMessageResponse.SpeakerMode.MASTER
            1 -> SpeakerModeMessageResponse.SpeakerMode.SATELLITE
            else -> null
        }

        if (BLEService?.isMeshActive!!){
            // Set with value, not postValue, so this method must be called on the main thread.
            reachingSpeaker.value = true
            BLEService?.writeSpeakerBTModeConfig(item.aviId, speakerMode, SendSpeakerModeCallback(this, speakerMode, currentSpeakerMode))
        }else{
            // ordinal matches the stored 0/1 mapping only while MASTER and SATELLITE are the first
            // two enum entries, in that order.
            item.speakerMode = speakerMode.ordinal
            session.save()
            ChangesListener.getInstance().notifyChanges(item)
            changesService.itemUpdated(item)
        }
    }

    /**
     * Messages of this screen that come from device answers (shown by the activity).
     */
    val userMessage = SettingsUserMessages()

    /** A device was claimed while this screen is open: reload it and its observables. */
    fun onClaimComplete() {
        // When the repository has no item for this id, the current item is kept and is still
        // refilled and read again.
        operableItemRepository.getOperableItem(item.aviId)?.let { item = it }
        fillLiveDataItem(item)
        read()
    }

    /** The device reported its active speaker mode. */
    fun onDeviceActiveModeUpdated(activeMode: DeviceActiveSpeakerMode) {
        reachingSpeaker.postValue(false)
        speakerObservableItem.postValue(SpeakerViewDataItem(true, 1, activeMode.mode, false))
    }

    /** The device answered a speaker message (read, pairing or mode write). */
    fun onDeviceMessageUpdated(message: SpeakerMessageFromDeviceWrapper) {
        reachingSpeaker.postValue(false)
        speakerObservableItem.postValue(
            SpeakerViewDataItem(message.reachable, message.operation, message.mode, message.validChange))
    }

    /**
     * Whether the "device removed / not reachable" dialog is to be shown for the speaker.
     */
    fun onShowDeviceRemovedDialog(show: Boolean) {
        // Only a true value posts the unreachable speaker state; false only clears the flag.
        setShowingAfterUserSelectedDeviceRemovedDialog(show)
        if (show) {
            speakerObservableItem.postValue(SpeakerViewDataItem(false, 3, null, false))
        }
    }

    fun sendSpeakerPairingMessage(){
        // The mesh check unwraps with !!, so a null BLE service throws here; when the mesh is
        // inactive, pairing is only marked on the item and passed to the change listeners.
        if (BLEService?.isMeshActive!!){
            BLEService?.startSpeakerBTPairing(item.aviId, SendSpeakerPairingCallback(this))
        }else{
            item.speakerPair = 1
            ChangesListener.getInstance().notifyChanges(item)
            changesService.itemUpdated(item)
        }
    }

    /**
     * Both removal paths rely on initUnclaim having set up unClaimProcess with a BLE service.
     */
    override fun remove() {
        AviOnLogger.i(TAG, "UnClaim start")
        unClaimProcess.unClaim()
    }

    override fun forceRemove() {
        AviOnLogger.i(TAG, "UnClaim force remove")
        unClaimProcess.forceRemove()
    }

    override fun isFirmwareNeedsUpdate(): Boolean {
        return hardwareDescriptorUtils.isFirmwareNeedsUpdate
    }

    override fun initUnclaim(unclaimInterface: UnclaimInterface) {
        if (BLEService != null) {
            AviOnLogger.d(TAG, "Init UnClaim instance")
            unClaimProcess.init(item as Device, unclaimInterface, BLEService)
        } else {
            AviOnLogger.e(TAG, "Cant Init UnClaim instance")
        }
    }


    /**
     * Both preset methods use the same product lookup, so this is true exactly when
     * getLumenPresets returns a non-empty list.
     */
    override fun hasLumenPresets(): Boolean {
        return getLumenPresetsForProduct(item).isNotEmpty()
    }

    override fun getLumenPresets(): List<LumenPreset> {
        return getLumenPresetsForProduct(item)
    }

    /**
     * The item is dropped from the current location and the session is saved before the deletion
     * is reported through changesService.
     */
    fun removeDeviceFromLocation() {
        session.currentLocation.removeItem(item)
        session.save()

        ChangesListener.getInstance().register(item)
        application.changesService.itemDeleted(item)
    }

    override fun isBatteryPowered(): Boolean {
        // Items that are not a Device count as not battery powered.
        return item is Device && (item as Device).hardwareDescriptor.isBatteryPowered
    }

    override fun showOTAMenu(): Boolean {
        // Both a firmware image must be available and the permissions must allow upgrading this
        // item.
        return hardwareDescriptorUtils.isAvailableFirmware && permissionsManager.isUpgradeAvailable(item)
    }

    override fun showForceOTAMenu(): Boolean {
        // Forced OTA is offered only to test accounts, and only for devices or controllers.
        return isTestAccount() && (isDevice() || isController())
    }

    override fun supportsCandlelight(): Boolean {
        // Needs both the product's candlelight capability and scenes firmware on the device.
        return (item as HardwareDescriptorable)?.hardwareDescriptor?.product?.hasCandlelight() == true
                && (item as Device).hasScenesFirmware()
    }

    override fun isUpgradeable(): Boolean {
        return isDevice() || isController()
    }

    override fun showInfo(): Boolean {
        return item.isHardwareDescriptorable
    }

    override fun hasAndSupportsTrimming(): Boolean {
        // product is checked for null first, so hasTrimming is never called on null; all four
        // conditions must hold.
        return (item as HardwareDescriptorable).hardwareDescriptor.product != null
                && permissionsManager.isHighTrimmingAvailable
                && (item as HardwareDescriptorable).hardwareDescriptor.product.hasTrimming()
                && (item as HardwareDescriptorable).hardwareDescriptor.supportsTrimming()
    }

}
