package com.alvafen.app.settings.activity

import android.app.ProgressDialog
import android.content.DialogInterface
import android.view.View
import android.widget.RelativeLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.ble.response.SpeakerModeMessageResponse
import com.alvafen.app.ble.response.event.ColorChangedEvent
import com.alvafen.app.ble.response.event.ReadDimmingEvent
import com.alvafen.app.common.ActionUnavailableDialog
import com.alvafen.app.common.ConfirmationDialog
import com.alvafen.app.common.DiagnoseTool
import com.alvafen.app.common.OverlayDialog
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.common.PromptDialog
import com.alvafen.app.common.UnclaimInterface
import com.alvafen.app.device.details.TrimmingViewModel
import com.alvafen.app.device.schedule.ScheduleRepairLauncher
import com.alvafen.app.group.GroupRepairLauncher
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.settings.common.GroupStatusSectionComponent
import com.alvafen.app.settings.common.LumenPresetSectionComponent
import com.alvafen.app.settings.common.PresetSectionComponent
import com.alvafen.app.settings.common.SpeakerSettingsComponent
import com.alvafen.app.settings.model.DimmingViewDataItem
import com.alvafen.app.settings.router.Router
import com.alvafen.app.settings.viewmodel.OnDateTimeUpdateEvent
import com.alvafen.app.settings.viewmodel.OperableItemSettingsViewModel
import com.alvafen.app.settings.viewmodel.SettingsViewModel
import com.alvafen.bus.BluetoothManagerEvent
import com.alvafen.bus.ConnectionEvent
import com.alvafen.bus.DismissOverlayEvent
import com.alvafen.bus.RefreshInfoEvent
import com.alvafen.bus.RetryEvent
import com.alvafen.bus.SceneEditEvent
import com.alvafen.bus.SceneExecutedEvent
import com.alvafen.bus.UpdatedOperationEvent
import com.alvafen.domain.Group
import com.alvafen.domain.ItemLocator
import com.alvafen.event.Subscriber
import com.alvafen.util.ScreenUtils
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra

@EActivity
open class OperableItemSettingsActivity : ItemSettingsActivity(), DialogInterface.OnClickListener,
        Subscriber, OnDateTimeUpdateEvent, UnclaimInterface {

    private lateinit var lumenPresetSectionView: LumenPresetSectionComponent

    private var groupStatusSectionView: GroupStatusSectionComponent? = null

    private var progressDialog: ProgressDialog? = null

    /**
     * Brightness value resent by a RetryEvent; it starts at 255.
     */
    private var lumenHighDimToRetry: Int = 255
    private var dataLoaded: Boolean = false
    private var removingGroup: Boolean = false

    private val REMOVE_TAG = "REMOVE_TAG"

    companion object {
        private val TAG = OperableItemSettingsActivity::class.java.simpleName
    }

    @Extra("com.alvafen.app.device.details.DEVICE")
    protected lateinit var locator: ItemLocator

    var overlayDialog: OverlayDialog? = null

    var unclaimFailDialog: PromptDialog? = null

    @Bean
    lateinit var trimmingViewModel: TrimmingViewModel

    @Bean
    lateinit var viewModel: SettingsViewModel

    @Bean
    protected lateinit var overlayDialogHelper: OverlayDialogHelper

    @Bean
    lateinit var diagnoseTool: DiagnoseTool

    @Bean
    lateinit var groupRepairLauncher: GroupRepairLauncher

    @Bean
    lateinit var router: Router

    @Bean
    lateinit var scheduleRepairLauncher: ScheduleRepairLauncher

    @Click(R.id.onButton)
    fun powerOn() {
        // Returns unless the item is a device, group or scene and the user holds the matching
        // control permission.
        if (!(viewModel.isDevice() && permissionsManager.isDeviceControlAvailable()) &&
                !(viewModel.isGroup() && permissionsManager.isGroupControlAvailable()) &&
                !(viewModel.isScene() && permissionsManager.isScenesControlAvailable())) {
            return
        }

        // A group that is turned on from this button no longer counts as having mixed dim levels,
        // so the flag is cleared before the command is sent.
        if (viewModel.isGroup()) {
            (viewModel.getItem() as Group).setHasMixedDim(false)
        }

        viewModel.turnOn(true)
    }

    @Click(R.id.onOffButton)
    fun powerOnOff() {
        if (!(viewModel.isDevice() && permissionsManager.isDeviceControlAvailable()) &&
                !(viewModel.isGroup() && permissionsManager.isGroupControlAvailable()) &&
                !(viewModel.isScene() && permissionsManager.isScenesControlAvailable())) {
            return
        }

        // Sends the opposite of the current state, then marks the button selected to match the new
        // state.
        if (viewModel.isOn()) {
            viewModel.turnOff(true)
            (findViewById<View>(R.id.onOffButton) as RelativeLayout).isSelected = false
        } else {
            viewModel.turnOn(true)
            (findViewById<View>(R.id.onOffButton) as RelativeLayout).isSelected = true
        }
    }

    fun publishProgress(show: Boolean) {
        // Any exception from the string lookup or the dialog is printed and swallowed, so the
        // caller carries on.
        try {
            publishProgress(show, resources.getString(R.string.remove_group_message))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    protected fun publishProgress(show: Boolean, message: String) {
        // At most one progress dialog is shown; a second request while it is visible is ignored.
        if (show) {
            // Keep the dialog that is already on screen
            if (progressDialog != null && progressDialog!!.isShowing) {
                return
            }
            progressDialog = ProgressDialog.show(this, message,
                    resources.getString(R.string.processing_message), true)
        } else {
            // The reference is kept after dismiss; the isShowing check above lets a later call
            // show a new dialog.
            if (progressDialog != null) {
                progressDialog!!.dismiss()
            }
        }
    }

    override fun remove() {
        // The screen is kept on while the removal runs.
        ScreenUtils.keepScreenON(TAG, window, true)

        // Devices are removed at once; groups and scenes ask for confirmation first.
        if (viewModel.isDevice()) {
            viewModel.remove()
        } else {
            val confirmationDialog = ConfirmationDialog()

            if (viewModel.isGroup()) {
                confirmationDialog.configure(this, R.string.dialog_remove_group_title,
                        R.string.dialog_remove_group_text, R.string.dialog_remove_device_ok)
                // Set as soon as the dialog is shown, before the user confirms.
                removingGroup = true
            } else {
                confirmationDialog.configure(this,
                        R.string.dialog_remove_scene_text,
                        R.string.dialog_remove_device_ok,
                        R.string.dialog_remove_device_ok)
            }

            // REMOVE_TAG identifies this confirmation dialog in the fragment manager.
            confirmationDialog.show(supportFragmentManager, REMOVE_TAG)
        }
    }

    fun sceneRemoved() {
        AviOnLogger.d(TAG, "sceneRemoved")
        // The activity finishes only after the overlay has been hidden, through the callback.
        overlayDialogHelper.hideDialogSafeMode(object : OverlayDialogHelper.DialogCallback {
            override fun onFinish() {
                finish()
            }
        })
    }

    override fun updateName(deviceName: String) {
        viewModel.changeName(deviceName)

        // Reports the renamed item so the change is picked up beyond this screen.
        aviOnApplication.changesService.itemUpdated(viewModel.getItem())
    }

    fun onEvent(refreshInfoEvent: RefreshInfoEvent) {
        viewModel.fetchDate(this)
    }

    override fun onEvent(bluetoothManagerEvent: BluetoothManagerEvent) {
        super.onEvent(bluetoothManagerEvent)

        lumenPresetSectionView.setEnabled(bluetoothManagerEvent.isEnable)

        // The group status section is shown only while RAB can be reached; it may not have been
        // created.
        groupStatusSectionView?.setVisibility(if (aviOnApplication.canReachRab()) View.VISIBLE else View.GONE)
    }

    private fun setupPresetsViewSection(screenFeatures: SettingsViewModel.ScreenFeatures, dimmingDataObserver: MutableLiveData<DimmingViewDataItem>): PresetSectionComponent {
        return PresetSectionComponent(this).also {
            val build = it.build(viewModel.getItem(), this.featureToColorMode(screenFeatures), dimmingDataObserver)
            // Hidden when the item has no configured presets.
            it.setVisibility(if (build.getConfiguredPresets().size > 0) View.VISIBLE else View.GONE)

            // Color mode is tracked only for items that support candlelight.
            if (viewModel.supportsCandlelight()) {
                build.observeColorMode(viewModel.getCurrentColorModeObservable())
            }

            // Each menu action is assumed non-null and is forwarded with true.
            it.getMenuAction().observe(this, Observer { handlePresetAction(it!!, true) })
            it.setEnabled(permissionsManager.isControlAvailable(viewModel.getItem()))
        }
    }

    fun onEvent(event: UpdatedOperationEvent) {
        // Posted sticky so a subscriber registered later still receives the scene change.
        if (viewModel.getInSceneModeCreated()) {
            eventManager.postSticky(SceneEditEvent(viewModel.getSceneModifiedFun()))
        }
    }

    fun onEventMainThread(event: ConnectionEvent) {
        AviOnLogger.v(TAG, "ConnectionEvent received, state: " + event.isConnected)
        // Cleared so configureActivity loads the data again after the connection change.
        dataLoaded = false
        configureActivity()
    }

    fun onEvent(event: DismissOverlayEvent) {
        overlayDialogHelper.hideGenericDialogImmediate()
        dismissOverlay()
    }

    fun onEvent(event: RetryEvent) {
        updateLumenPreset(lumenHighDimToRetry)
    }

    fun onEvent(update: ReadDimmingEvent) {
        // Dimming reads for other items are ignored; only a matching aviId refreshes the view
        // data.
        if (update.getOperableItem().aviId == viewModel.getItem().aviId) {
            viewModel.fillLiveDataItem(viewModel.getItem())
        }
    }

    fun onEvent(colorChangedEvent: ColorChangedEvent) {
        if (colorChangedEvent.belongsTo(viewModel.getItem())) {
            viewModel.fillLiveDataItem(viewModel.getItem())
        }
    }

    fun onEvent(sceneExecutedEvent: SceneExecutedEvent) {
        // Nothing is shown when connectionMessage is null.
        connectionMessage?.showSceneAction(sceneExecutedEvent.on)
    }

    inner class SpeakerSettingsCallback : SpeakerSettingsComponent.Callback {

        /**
         * The speaker view switches mode before the message is sent.
         */
        override fun onMasterButtonClicked() {
            if (permissionsManager.isDeviceConfigurationBtSpeakerAvailable()) {
                speakerSettingsView.setAsMasterMode()
                (viewModel as OperableItemSettingsViewModel).sendSpeakerModeMessage(SpeakerModeMessageResponse.SpeakerMode.MASTER)
            } else {
                ActionUnavailableDialog.show(this@OperableItemSettingsActivity)
            }
        }

        override fun onPairButtonClicked() {
            if (permissionsManager.isDeviceConfigurationBtSpeakerAvailable()) {
                // The message shown depends on the route; with neither mesh nor RAB none is shown,
                // but the pairing message is still sent.
                if (bleService.isMeshActive()) {
                    userMessage.showReachingSpeaker()
                } else {
                    if ((application as AviOnApplication).canReachRab()) {
                        userMessage.showBluetoothPairingThroughRAB()
                    }
                }

                (viewModel as OperableItemSettingsViewModel).sendSpeakerPairingMessage()
            } else {
                ActionUnavailableDialog.show(this@OperableItemSettingsActivity)
            }
        }

        override fun onSatelliteButtonClicked() {
            if (permissionsManager.isDeviceConfigurationBtSpeakerAvailable()) {
                speakerSettingsView.setAsSatelliteMode()
                (viewModel as OperableItemSettingsViewModel).sendSpeakerModeMessage(SpeakerModeMessageResponse.SpeakerMode.SATELLITE)
            } else {
                ActionUnavailableDialog.show(this@OperableItemSettingsActivity)
            }
        }
    }

}
