package com.alvafen.app.settings.activity

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.ViewGroup
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import com.alvafen.R
import com.alvafen.app.common.DiagnoseTool
import com.alvafen.app.common.InfoDialog
import com.alvafen.app.common.OverlayDialog
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.common.OverlayDialog_
import com.alvafen.app.common.PromptDialog
import com.alvafen.app.common.UnclaimInterface
import com.alvafen.app.device.details.TrimmingViewModel
import com.alvafen.app.device.schedule.ScheduleRepairLauncher
import com.alvafen.app.group.GroupRepairLauncher
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.ota.OTAHelper
import com.alvafen.app.settings.router.Router
import com.alvafen.app.settings.viewmodel.GroupSettingsViewModel
import com.alvafen.app.settings.viewmodel.OnDateTimeUpdateEvent
import com.alvafen.app.settings.viewmodel.SceneSettingsViewModel
import com.alvafen.app.settings.viewmodel.SettingsViewModel
import com.alvafen.bus.DiagnoseToolEvent
import com.alvafen.bus.SyncInfoEvent
import com.alvafen.databinding.ActivitySettingsBinding
import com.alvafen.domain.Group
import com.alvafen.domain.ItemLocator
import com.alvafen.event.Subscriber
import com.alvafen.utilities.NavigationUtils
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.UiThread

@EActivity
open class OperableItemSettingsActivity : ItemSettingsActivity(), UnclaimInterface, DialogInterface.OnClickListener, Subscriber, OnDateTimeUpdateEvent {

    companion object {
        private val TAG = OperableItemSettingsActivity::class.java.simpleName
    }

    var unclaimFailDialog: PromptDialog? = null

    @Bean
    protected lateinit var overlayDialogHelper: OverlayDialogHelper

    private var removingGroup = false

    private lateinit var binding: ActivitySettingsBinding

    @Extra("com.alvafen.app.device.details.DEVICE")
    protected lateinit var locator: ItemLocator

    private var groupRemoved = false

    private var infoDialog: InfoDialog? = null

    var overlayDialog: OverlayDialog? = null

    @Bean
    lateinit var groupRepairLauncher: GroupRepairLauncher

    @Bean
    lateinit var scheduleRepairLauncher: ScheduleRepairLauncher

    @Bean
    lateinit var router: Router

    @Bean
    lateinit var diagnoseTool: DiagnoseTool

    @Bean
    lateinit var trimmingViewModel: TrimmingViewModel

    @Bean
    lateinit var viewModel: SettingsViewModel

    // Applies the level as high trim to all devices of a non-empty group, otherwise to the item itself
    private fun updateLumenPreset(newLevel: Int) {
        // The cast is reached only after isGroup is true. A group with no devices is trimmed
        // through its own id, like a single item.
        if (viewModel.isGroup && (viewModel.item as Group).devices.isNotEmpty()) {
            trimmingViewModel.configureDimmingValuesForGroup(
                    (viewModel.item as Group).devices,
                    TrimmingViewModel.TrimConfiguration.HIGH_TRIM, newLevel, false)
        } else {
            trimmingViewModel.configureDimmingValues(
                    viewModel.item.aviId,
                    TrimmingViewModel.TrimConfiguration.HIGH_TRIM, newLevel,
                    viewModel.item.dim(), false)
        }
    }

    override fun askForForceRemove() {
        AviOnLogger.d(TAG, "UnClaim ask force remove dialog")
        val promptDialog = PromptDialog()
        // Positive shows progress before starting the forced removal. Both buttons close the
        // unclaim overlay, and any other button leaves it open.
        promptDialog.configurePositiveNegative(
                DialogInterface.OnClickListener { dialog, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        publishProgress(R.string.unregistering_device, R.string.processing_message)
                        viewModel.forceRemove()
                        dismissOverlay()
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        dismissOverlay()
                    }
                }, R.string.device_broken_text, R.string.broken_device_title, R.string.ok, R.string.cancel)
        promptDialog.show(supportFragmentManager, "com.alvafen.app.device.details.FORCE_REMOVE")
    }

    override fun backToHome() {
        unpublishProgress()
        // Scenes and scene-member mode finish back to the caller instead of navigating to the
        // parent screen.
        if (!viewModel.isSceneMemberMode && !viewModel.isScene) {
            NavigationUtils.navigateParent(this)
        } else {
            finish()
        }
    }

    /**
     * RGB expands to R, G and B rows, and RGBW adds a W row. HSLCCT shows only the CCT row, and
     * LUMEN adds nothing. A null element is never added.
     */
    fun configureSectionForFeatures(feature: SettingsViewModel.ScreenFeatures, view: ViewGroup) {
        when (feature) {
            SettingsViewModel.ScreenFeatures.RGB -> {
                createElement(SettingsViewModel.ScreenFeatures.R)?.let { view.addView(it) }
                createElement(SettingsViewModel.ScreenFeatures.G)?.let { view.addView(it) }
                createElement(SettingsViewModel.ScreenFeatures.B)?.let { view.addView(it) }
            }
            SettingsViewModel.ScreenFeatures.RGBW -> {
                createElement(SettingsViewModel.ScreenFeatures.R)?.let { view.addView(it) }
                createElement(SettingsViewModel.ScreenFeatures.G)?.let { view.addView(it) }
                createElement(SettingsViewModel.ScreenFeatures.B)?.let { view.addView(it) }
                createElement(SettingsViewModel.ScreenFeatures.W)?.let { view.addView(it) }
            }
            SettingsViewModel.ScreenFeatures.CCT -> createElement(SettingsViewModel.ScreenFeatures.CCT)?.let { view.addView(it) }
            SettingsViewModel.ScreenFeatures.SATURATION -> createElement(SettingsViewModel.ScreenFeatures.SATURATION)?.let { view.addView(it) }
            SettingsViewModel.ScreenFeatures.HUE -> createElement(SettingsViewModel.ScreenFeatures.HUE)?.let { view.addView(it) }
            SettingsViewModel.ScreenFeatures.HSLCCT -> createElement(SettingsViewModel.ScreenFeatures.CCT)?.let { view.addView(it) }
            SettingsViewModel.ScreenFeatures.LUMEN -> {
            }
            SettingsViewModel.ScreenFeatures.HALO_VIEW_APP_SUPPORT -> createElement(SettingsViewModel.ScreenFeatures.HALO_VIEW_APP_SUPPORT)?.let { view.addView(it) }
            else -> createElement(feature)?.let { view.addView(it) }
        }
    }

    /**
     * The overlay held by this activity takes priority, and the helper's dialog is hidden only
     * when there is none. Dismissing with state loss allowed lets this run after the state is
     * saved, and clearing the reference stops a second dismiss.
     */
    protected fun dismissOverlay() {
        if (overlayDialog != null) {
            overlayDialog!!.dismissAllowingStateLoss()
            overlayDialog = null
        } else if (overlayDialogHelper.isShowingDialog) {
            overlayDialogHelper.hideDialog()
        }

    }

    @Click(R.id.deviceName)
    override fun editName() {
        // Scene-member mode blocks editing even when permissions allow it.
        if (!viewModel.isSceneMemberMode && permissionsManager.isEditingAvailable(viewModel.item)) {
            super.editName()
        }
    }

    @Click(R.id.pictureSelection)
    override fun editPicture() {
        if (!viewModel.isSceneMemberMode && permissionsManager.isEditingAvailable(viewModel.item)) {
            super.editPicture()
        }
    }

    override fun getViewModelInstance(): SettingsViewModel {
        return viewModel
    }

    fun init() {
        resetScreen()
        setupScreen()
    }

    protected fun launchOTAU() {
        OTAHelper.startOTA(viewModel.item, this)
    }

    override fun onBatteryDeviceUnclaimProcess() {
        AviOnLogger.d(TAG, "UnClaim show battery dialog")
        overlayDialog = OverlayDialog_.builder()
                .overlayType(OverlayDialog.OverlayType.UNCLAIM)
                .itemName(viewModel.item.name)
                .build()

        if (overlayDialog != null) {
            // The overlay is shown under the battery-device tag, while the AC path uses the plain
            // unclaim tag.
            overlayDialog!!.show(supportFragmentManager, OverlayDialog.OverlayType.UNCLAIM_BATTERY_DEVICE.toString())
        }
    }

    /**
     * A positive answer removes the group when removingGroup is set. Any other positive answer
     * deletes a scene, so viewModel must then be a SceneSettingsViewModel or the cast throws. Any
     * other button only clears the removal flag.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (removingGroup) {
                groupRemoved = true
                publishProgress(true)
                // A running countdown is cancelled before the group is removed.
                if (viewModel.item.isActiveCountdown) {
                    (viewModel as GroupSettingsViewModel).cancelActiveCountdown()
                }
                val localService = bleService
                // With the mesh active the group is removed over BLE. Otherwise it is removed
                // through the view model and from the server.
                if (localService.isMeshActive) {
                    bleService.removeGroup(viewModel.item.aviId)
                } else {
                    (viewModel as GroupSettingsViewModel).removeGroup(false)
                    removeGroupFromServer()
                }
            } else {
                overlayDialogHelper.showSavingDialog(supportFragmentManager, viewModel.item.name)
                (viewModel as SceneSettingsViewModel).removeScene()
            }
        } else {
            removingGroup = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AviOnLogger.v(TAG, "-> onCreate")

        binding = DataBindingUtil.setContentView(this, R.layout.activity_settings)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Scene-member mode shows only the base menu and skips the parent's menu setup.
        if (viewModel.isSceneMemberMode) {
            menuInflater.inflate(R.menu.menu_base, menu)
            return true
        }

        menuInflater.inflate(R.menu.activity_device_details, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Both date and time show the no-sync text. Nothing happens when no info dialog is open.
     */
    @UiThread
    override fun onDateAndTimeNotUpdated() {
        infoDialog?.let {
            it.updateDate(getString(R.string.no_sync))
            it.updateTime(getString(R.string.no_sync))
        }
    }

    @UiThread
    override fun onDateInfoLoaded(info: String) {
        infoDialog?.run {
            updateDate(info)
        }
    }

    override fun onDeviceUnclaimProcess() {
        AviOnLogger.d(TAG, "UnClaim show AC diaglog")
        overlayDialog = OverlayDialog_.builder().overlayType(OverlayDialog.OverlayType.UNCLAIM).
                itemName(viewModel.item.name).build()
        if (overlayDialog != null) {
            overlayDialog!!.show(supportFragmentManager, OverlayDialog.OverlayType.UNCLAIM.toString())
        }
    }

    /**
     * A sync refreshes the shown date.
     */
    fun onEvent(event: SyncInfoEvent) {
        updateDate()
    }

    /**
     * Reports the state of a {@link DiagnoseTool} run
     */
    fun onEventMainThread(event: DiagnoseToolEvent) {
        if (DiagnoseToolEvent.DiagnoseState.FINISHED == event.diagnoseState) {
            Toast.makeText(activity, R.string.diagnose_finished, Toast.LENGTH_SHORT).show()
            // Only test accounts get to see the diagnose results.
            val user = session.user
            val credentials = user.credentials
            if (credentials.isTestAccount) {
                val diagnoseResult = PromptDialog()
                diagnoseResult.configure(DialogInterface.OnClickListener { _, _ -> diagnoseResult.dismiss() },
                        event.result,
                        "DIAGNOSE")
                diagnoseResult.show(supportFragmentManager, "diagnose")
            }
        } else {
            Toast.makeText(activity, R.string.diagnose_started, Toast.LENGTH_SHORT).show()
        }
    }

    @UiThread
    override fun onItemNotFound() {
        AviOnLogger.d(TAG, "UnClaim item not found")
        // An item that cannot be found is handled as a failed unclaim.
        unclaimFail()
    }

}
