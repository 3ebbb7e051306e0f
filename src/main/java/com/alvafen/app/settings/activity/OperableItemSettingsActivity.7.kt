package com.alvafen.app.settings.activity

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.view.Menu
import android.view.MenuItem
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.ble.BluetoothLeServiceAction
import com.alvafen.app.changes.ChangesExecutor
import com.alvafen.app.common.DiagnoseTool
import com.alvafen.app.common.InfoDialog
import com.alvafen.app.common.UnclaimInterface
import com.alvafen.app.device.details.SnifferActivity_
import com.alvafen.app.device.list.CloneConfigurationActivity_
import com.alvafen.app.device.list.CloneConfigurationViewModel
import com.alvafen.app.device.schedule.ScheduleRepairLauncher
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.settings.viewmodel.OnDateTimeUpdateEvent
import com.alvafen.app.settings.viewmodel.OperableItemSettingsViewModel
import com.alvafen.app.settings.viewmodel.SettingsViewModel
import com.alvafen.bus.UpdatedModelEvent
import com.alvafen.domain.Capability
import com.alvafen.domain.Controller
import com.alvafen.domain.Group
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.OperableItem
import com.alvafen.domain.User
import com.alvafen.event.Subscriber
import com.alvafen.utilities.misc.KeyboardUtils

import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.UiThread

@Suppress("MemberVisibilityCanPrivate")
@EActivity
open class OperableItemSettingsActivity : ItemSettingsActivity(), UnclaimInterface,
    DialogInterface.OnClickListener, Subscriber, OnDateTimeUpdateEvent {
    companion object {
        private val TAG = OperableItemSettingsActivity::class.java.simpleName
    }

    @Bean
    lateinit var diagnoseTool: DiagnoseTool

    @Bean
    open lateinit var viewModel: SettingsViewModel

    @Bean
    lateinit var scheduleRepairLauncher: ScheduleRepairLauncher
    protected var dataLoaded = false

    private var infoDialog: InfoDialog? = null
    private var progressDialog: ProgressDialog? = null
    private var canShowDialogs = false
    /**
     * Set from outside this class; while true, onUnClaimCompleted does nothing.
     */
    var deviceDeletedFromCheck: Boolean = false

    // Refreshes the screen when a group is updated
    private val groupUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            configureActivity()
        }
    }

    // Refreshes the screen when a group is removed
    private val onGroupRemovedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            configureActivity()
        }
    }

    // Refreshes the screen when the model changes
    private val changesBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            configureActivity()
        }
    }

    /**
     * Each handled id returns true, even when a gated action is skipped. Any other id goes to the
     * base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_remove -> {
                remove()
                true
            }
            R.id.menu_diagnose -> {
                diagnoseTool.diagnose(viewModel.item, session, trackEventExecutor)
                true
            }
            R.id.menu_schedule_repair -> {
                scheduleRepairLauncher.launchDeviceScheduleRepair(supportFragmentManager, viewModel.item.aviId)
                true
            }
            R.id.menu_check_device_issues -> {
                checkDeviceIssuesClicked()
                true
            }
            R.id.menu_send_message -> {
                // The test-account check is repeated here, so the action cannot run for other
                // accounts. The tap is still reported as handled.
                if(User.getInstance().credentials.isTestAccount) {
                    launchSendTestMessage()
                }
                true
            }
            R.id.menu_sniffer -> {
                SnifferActivity_.intent(this)
                    .itemLocator(viewModel.item.locator)
                    .start()
                true
            }
            R.id.menu_force_ota -> {
                if(User.getInstance().credentials.isTestAccount) {
                    forceOTA()
                }
                true
            }
            R.id.menu_otau -> {
                launchOTAU()
                true
            }
            R.id.menu_info -> {
                // The ping goes out before the dialog is shown. Its time arrives later through
                // onTimeInfoLoaded.
                viewModel.ping()
                showCompleteInfo()
                true
            }
            R.id.menu_mock_success_messages -> {
                if(User.getInstance().credentials.isTestAccount
                    && viewModel is OperableItemSettingsViewModel) {
                    (viewModel as OperableItemSettingsViewModel).setMockForceSuccessMessages(true)
                }
                true
            }
            R.id.menu_clone -> {
                CloneConfigurationActivity_.intent(this)
                    .itemLocator(viewModel.item.locator)
                    .start()
                true
            }
            // Home goes through backToHome, not the base class handling.
            android.R.id.home -> {
                backToHome()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    @UiThread
    override fun onUnClaimCompleted() {
        // When deviceDeletedFromCheck is true, completion is ignored entirely: no log, the overlay
        // stays, and the screen does not go home from here.
        if (!deviceDeletedFromCheck) {
            AviOnLogger.i(TAG, "UnClaim completed")
            dismissOverlay()
            backToHome()
        }
    }

    @UiThread
    override fun onUnClaimFail() {
        AviOnLogger.d(TAG, "UnClaim failed: mac address not found")
        unclaimFail()
    }
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {

        // In scene member mode the base menu is returned untouched, so none of the items below are
        // adjusted.
        if (viewModel.isSceneMemberMode) {
            return super.onPrepareOptionsMenu(menu)
        }

        // The base class prepares the menu first; its result is kept and returned after the items
        // are adjusted.
        val superboolean = super.onPrepareOptionsMenu(menu)
        if (menu != null) {
            // Sniffer, diagnose, schedule repair and device issue checks can be shown but stay
            // disabled until the mesh is active.
            val canShowAdvancedSubmenuItems = getBLEService().isMeshActive
            menu.findItem(R.id.menu_remove)?.let {
                it.isEnabled = isRemoveEnabled()
                it.isVisible = isRemoveEnabled()
            }
            menu.findItem(R.id.menu_send_message)?.let {
                it.isVisible = viewModel.isTestAccount && viewModel.isDevice
                it.isEnabled = viewModel.isMeshActive
            }
            menu.findItem(R.id.menu_force_ota)?.let {
                it.isVisible = viewModel.isTestAccount
                it.isEnabled = viewModel.isMeshActive
            }
            menu.findItem(R.id.menu_otau)?.let {
                it.isVisible = viewModel.showOTAMenu()
                it.isVisible = if (viewModel.isUpgradeable && viewModel.isFirmwareNeedsUpdate) {
                    viewModel.showOTAMenu()
                } else {
                    false
                }
            }
            menu.findItem(R.id.menu_mock_success_messages)?.let {
                it.isVisible = User.getInstance().credentials.isTestAccount
                    && (viewModel is OperableItemSettingsViewModel)
            }

            menu.findItem(R.id.menu_info)?.let {
                it.isVisible = viewModel.showInfo()
            }

            // Credentials are read only for an authenticated user; otherwise the capability counts
            // as missing.
            val authorizedUserHasCapability = if (User.isAuthenticated()) {
                User.getInstance().credentials.hasCapability(Capability.Installer)
            } else {
                false
            }

            menu.findItem(R.id.menu_clone)?.let {
                // The && chain short-circuits, so both casts run only after isController() is
                // true. The item must also not be battery powered, and the same-kind, non-battery
                // controller list for the current location must be non-empty.
                it.isVisible = authorizedUserHasCapability &&
                    viewModel.isController() &&
                    !(viewModel.item as HardwareDescriptorable).hardwareDescriptor.isBatteryPowered &&
                    CloneConfigurationViewModel.getControllersOfSameKindAndNonBattery(
                        viewModel.item as Controller,
                        session.currentLocation).isNotEmpty()

                it.isEnabled = true
            }

            // As above, an unauthenticated user never counts as an internal test account.
            val authorizedUserIsAviOnInternal = if (User.isAuthenticated()) {
                User.getInstance().credentials.isAviOnTestAccount
            } else {
                false
            }

            menu.findItem(R.id.menu_sniffer)?.let {
                it.isVisible = authorizedUserIsAviOnInternal &&
                    authorizedUserHasCapability
                it.isEnabled = canShowAdvancedSubmenuItems
            }

            menu.findItem(R.id.menu_diagnose)?.let {
                it.isVisible = permissionsManager.isDiagnoseAvailable() &&
                    viewModel.isDevice
                it.isEnabled = canShowAdvancedSubmenuItems
            }

            menu.findItem(R.id.menu_schedule_repair)?.let {
                it.isVisible = permissionsManager.isScheduleRepairAvailable() &&
                    viewModel.isDevice &&
                    User.getInstance().credentials.isAviOnTestAccount
                it.isEnabled = canShowAdvancedSubmenuItems
            }

            menu.findItem(R.id.menu_check_device_issues)?.let {
                it.isVisible = viewModel.isDevice && !viewModel.isBatteryPowered && !AviOnApplication.isHaloBranding()
                it.isEnabled = canShowAdvancedSubmenuItems
            }
        }
        return superboolean
    }

    @UiThread
    override fun onTimeInfoLoaded(hour: String) {
        // If the dialog was dismissed in onPause, the late time update is dropped.
        infoDialog?.updateTime(hour)
    }

    override fun onResume() {
        super.onResume()
        AviOnLogger.v(TAG, "-> onResume")
        canShowDialogs = true
        // Unclaim receivers only live between onResume and onPause, matching canShowDialogs.
        viewModel.unclaimProcess.registerReceivers()
    }

    override fun onStart() {
        super.onStart()
        AviOnLogger.v(TAG, "-> onStart")
        BluetoothLeServiceAction.ON_GROUP_UPDATED.register(this, groupUpdatedReceiver)
        BluetoothLeServiceAction.ON_GROUP_REMOVED.register(this, onGroupRemovedReceiver)
        // All three receivers are registered here and removed in onStop, so refreshes only happen
        // while the activity is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(changesBroadcastReceiver, IntentFilter(ChangesExecutor.MODEL_UPDATED))
        eventManager.register(this)
        // Runs after registration, so an update that arrives during setup is not lost.
        configureActivity()
    }

    override fun onStop() {
        super.onStop()
        AviOnLogger.v(TAG, "-> onStop")
        BluetoothLeServiceAction.ON_GROUP_UPDATED.unregister(this, groupUpdatedReceiver)
        BluetoothLeServiceAction.ON_GROUP_REMOVED.unregister(this, onGroupRemovedReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changesBroadcastReceiver)
        publishProgress(false)
        // The current item is posted before this activity unregisters from the event manager.
        eventManager.post(UpdatedModelEvent<OperableItem>(viewModel.item));
        eventManager.unregister(this)
    }

    override fun onPause() {
        super.onPause()
        AviOnLogger.v(TAG, "-> onPause")
        canShowDialogs = false
        viewModel.unclaimProcess.unRegisterReceivers()
        // Cleared on every pause, so data counts as loaded again only after the next load.
        dataLoaded = false

        KeyboardUtils.dismissKeyboard(getActivity(), getActivity().currentFocus)
        // The reference is cleared so later time updates do not reach a dismissed dialog.
        infoDialog?.let {
            it.dismiss()
            infoDialog = null
        }
        progressDialog?.let {
            if (it.isShowing) {
                it.dismiss()
                progressDialog = null
            }
        }
    }

    @Click(R.id.powerOffButton)
    fun powerOff() {
        // Power off needs the control permission that matches the item kind: device, group or
        // scene. Without it the tap does nothing.
        if ((viewModel.isDevice && permissionsManager.isDeviceControlAvailable()) || (viewModel.isGroup && permissionsManager.isGroupControlAvailable()) ||
            (viewModel.isScene && permissionsManager.isScenesControlAvailable())) {

            //Reset the mixedDim flag in groups
            if(viewModel.isGroup) {
                (viewModel.item as Group).hasMixedDim = false
            }
            // For groups, hasMixedDim has already been cleared above, before turnOff runs.
            viewModel.turnOff(true)
        }
    }
}
