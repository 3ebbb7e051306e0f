/*
 * Shows and edits the settings of an eco sensor controller: the active and standby toggles, the
 * associated device, motion and photocell levels, the motion and standby event screens, and an
 * optional link to an external app. init forwards toggle changes to the view model and observes
 * its configuration and associated-item LiveData, so every change funnels into checkChanges.
 * checkChanges redraws the save menu item, the enabled cells and the shown values. Child screens
 * start through intents, and their results return through onResult for association or through the
 * onEvent bus handlers, which hand values to the view model. Saving follows the power type: a
 * battery-powered device waits for a wake-up push before changes go over BLE, while others are
 * sent at once.
 */
package com.alvafen.app.device.details

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.alvafen.R
import com.alvafen.app.ble.BluetoothLeService
import com.alvafen.app.ble.response.WakeUpMessageResponse
import com.alvafen.app.ble.response.event.WakeUpPushEvent
import com.alvafen.app.common.HardwareDescriptorUtils
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.ConnectionEvent
import com.alvafen.bus.LevelConfiguredEvent
import com.alvafen.bus.LocationsSavedEvent
import com.alvafen.bus.TargetConfiguredEvent
import com.alvafen.bus.TimeDelayConfiguredEvent
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.ExternalLinkConfiguration
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.MotionEventSettingsData
import com.alvafen.domain.OperableItem
import com.alvafen.domain.User
import com.alvafen.util.AssociationComponent
import com.alvafen.util.showHaloDownloadDialog
import com.alvafen.util.HaloUtils
import com.alvafen.utilities.ConversionUtils
import com.alvafen.utilities.misc.KeyboardUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics

import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.OnActivityResult
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.activity_eco_sensor_controller_settings)
open class EcoControllerDetailsActivity : BaseControllersDetailsActivity<EcoControllerDetailsViewModel>() {

    /**
     * Returns null on every read, so no AssociationComponent is supplied; this screen opens
     * SensorAssociationActivity itself in onClickAssociatedDeviceCell.
     */
    override val associationComponent: AssociationComponent? get() = null

    /**
     * Mirrors viewModel.isActive; while it is off, the association cell and every event and level
     * cell are disabled in checkChanges.
     */
    @ViewById(R.id.active_cell)
    protected lateinit var activeCell: CustomCellView

    @ViewById(R.id.associated_device_cell)
    protected lateinit var associatedDeviceCell: CustomCellView

    /**
     * Visible only while no item is associated and editing is permitted; tapping it leads to the
     * same association screen as the device cell.
     */
    @ViewById(R.id.eco_helper)
    protected lateinit var ecoHelper: View

    @ViewById(R.id.motion_event_setting)
    protected lateinit var motionEventSettings: CustomCellView

    /**
     * Mirrors viewModel.isEvent2Active and gates standbySettings, which stays disabled while this
     * toggle is off.
     */
    @ViewById(R.id.stand_by_after)
    protected lateinit var standbyAfter: CustomCellView

    @ViewById(R.id.standby_setting)
    protected lateinit var standbySettings: CustomCellView

    @ViewById(R.id.motion_cell)
    protected lateinit var motionCell: CustomCellView

    @ViewById(R.id.photocell_cell)
    protected lateinit var photocellCell: CustomCellView

    /**
     * Held from onCreateOptionsMenu so checkChanges can toggle the save item later; it stays null
     * until the menu is inflated, so every access uses safe calls.
     */
    var menu: Menu? = null

    /**
     * Recolors a menu title by rebuilding it as a SpannableString with one colour span over the
     * whole text; color is a resource id that ContextCompat resolves. A null item does nothing,
     * and building from toString() drops any earlier span, so repeated calls replace the colour
     * rather than layering spans.
     */
    private fun changeMenuItemColor(item: MenuItem?, color: Int) {
        item?.let {
            val s = SpannableString(item.title.toString())
            val newColor = ContextCompat.getColor(this, color)
            s.setSpan(ForegroundColorSpan(newColor), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            item.title = s
        }
    }

    /**
     * Used when the permissions manager does not allow controller editing; the external-link cell
     * is looked up by id and asserted non-null, so the layout must contain it.
     */
    private fun disableAllFields() {
        activeCell.isEnabled = false
        associatedDeviceCell.isEnabled = false
        motionEventSettings.isEnabled = false
        standbyAfter.isEnabled = false
        standbySettings.isEnabled = false
        motionCell.isEnabled = false
        photocellCell.isEnabled = false
        findViewById<CustomCellView>(R.id.halo_custom_cell)!!.isEnabled = false
    }

    /**
     * Shared by the back key and the home button; it asks for confirmation only when the view
     * model reports unsaved settings, and otherwise finishes at once.
     */
    private fun exit() {
        if (viewModel.settingsChanged()) {
            val dialog = AlertDialog.Builder(this)
                    .setTitle(R.string.exit_without_saving_title)
                    .setMessage(R.string.exit_without_saving_text)
                    .setPositiveButton(getString(R.string.exit).toUpperCase()) { di, i -> finish() }
                    .setNegativeButton(getString(R.string.cancel).toUpperCase()) { dialog, _ -> dialog.dismiss() }
                    .create()

            // Button colours are set in onShow because AlertDialog.getButton returns null until
            // the dialog has been shown.
            dialog.setOnShowListener(object : DialogInterface.OnShowListener {
                override fun onShow(di: DialogInterface) {
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(resources.getColor(R.color.grey_6))
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.main))
                }
            })
            dialog.show()
        } else {
            finish()
        }
    }

    /**
     * For battery-powered hardware only the wake-up dialog is shown, and the send happens later in
     * onEvent(WakeUpPushEvent). Other hardware gets the saving dialog at once, then goes over BLE
     * when the mesh is active or falls back to viewModel.saveChanges().
     */
    private fun showBTChangesSave() {
        if (viewModel.item.hardwareDescriptor.isBatteryPowered) {
            var eventListener: View.OnLongClickListener? = null
            if (session.isAuthenticated && User.getInstance().credentials.isTestAccount) {
                // Test accounts can simulate the wake-up push with a long press
                eventListener = View.OnLongClickListener {
                    // Fixed arguments build a response that is passed straight to onEvent, so a
                    // simulated push takes the same path as a real one.
                    val controllerEvent = WakeUpMessageResponse(1, 1, 1, 1, 1)
                    val pushEvent = WakeUpPushEvent(viewModel.aviId, controllerEvent)
                    onEvent(pushEvent)
                    true
                }
            }
            // eventListener stays null unless the session is authenticated with a test account, so
            // other users get no long-press shortcut.
            overlayDialogHelper.showWakeUpForStandaloneConfigDialog(supportFragmentManager, eventListener)
        } else {
            overlayDialogHelper.showSavingStandaloneDialog(supportFragmentManager)
            val bleService: BluetoothLeService = getBLEService()
            if (bleService.isMeshActive) {
                viewModel.sendChangesOverBLE()
            } else {
                viewModel.saveChanges()
            }
        }
    }

    /**
     * The single redraw point for menu, toggles, enabled state and values. It is called from both
     * LiveData observers and from onEvent(ConnectionEvent), and it needs
     * mutableControllerConfiguration to hold a value whenever it runs.
     */
    @UiThread
    open fun checkChanges() {
        // Evaluated on every redraw, so the cannot-save message reappears after each change while
        // the battery-powered device is connected through RAB.
        if (isBatteryPoweredAndConnectedThroughRab) {
            userMessage?.showStandaloneSensorCannotSaveByRAB()
        }
        if (viewModel.settingsChanged()) {
            menu?.findItem(R.id.save)?.isVisible = true
            if (isBatteryPoweredAndConnectedThroughRab) {
                // Over RAB the save item stays visible but greyed; tapping it only repeats the
                // message, as handled in onOptionsItemSelected.
                changeMenuItemColor(menu?.findItem(R.id.save), R.color.grey_6)
            } else {
                changeMenuItemColor(menu?.findItem(R.id.save), android.R.color.white)
            }
        } else {
            menu?.findItem(R.id.save)?.isVisible = false
            // The message is kept while RAB blocks saving, so it is dismissed only when that
            // condition no longer holds.
            if (!isBatteryPoweredAndConnectedThroughRab) {
                userMessage?.dismiss()
            }
            // With no differences left and an overlay showing, the dialog is switched to its saved
            // state.
            if (overlayDialogHelper.isShowingDialog) {
                overlayDialogHelper.updateToSavedStandaloneDialog(supportFragmentManager)
            }
        }
        val configuration: ControllerConfiguration = viewModel.mutableControllerConfiguration.value!!

        activeCell.setToggleStatus(viewModel.isActive)
        standbyAfter.setToggleStatus(viewModel.isEvent2Active)
        associatedDeviceCell.value = viewModel.getAssociatedDeviceText(this)
        associatedDeviceCell.isEnabled = viewModel.isActive
        // Cell rules: active and associated enables motion, standby-after, motion level and
        // photocell; standby settings also need event 2. For example, with isActive true, an item
        // associated and isEvent2Active false, standbyAfter is enabled but standbySettings is not.
        motionEventSettings.isEnabled = viewModel.isActive && viewModel.hasOperableItemAssociated()
        standbyAfter.isEnabled = viewModel.isActive && viewModel.hasOperableItemAssociated()
        standbySettings.isEnabled = viewModel.isActive && viewModel.hasOperableItemAssociated() && viewModel.isEvent2Active
        motionCell.isEnabled = viewModel.isActive && viewModel.hasOperableItemAssociated()
        photocellCell.isEnabled = viewModel.isActive && viewModel.hasOperableItemAssociated()

        // A stored value of 0 is shown as an empty value rather than as a percentage string.
        motionCell.value = if (configuration.sensitivity == 0) "" else ConversionUtils.convertValueFrom0to255toPercentageString(this, configuration.sensitivity)
        photocellCell.value = if (configuration.photocell != 0) ConversionUtils.convertValueFrom0to255toPercentageString(this, configuration.photocell) else ""
        ecoHelper.visibility = if (viewModel.mutableAssociatedItem.value != null || !permissionsManager.isControllerEditingAvailable) View.GONE else View.VISIBLE
    }

    override fun dismissOverlay() {
        if (overlayDialogHelper.isShowingDialog) {
            overlayDialogHelper.hideDialog()
        }
    }

    override fun init() {
        super.configureHeader(settingsHeader)
        // Forwarding only when the switch differs from the view model means that setting the same
        // state during a redraw is not treated as a new user change.
        activeCell.toggleSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked != viewModel.isActive) {
                viewModel.onIsOnChanged(isChecked)
            }
        }
        standbyAfter.toggleSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked != viewModel.isEvent2Active) {
                viewModel.onIsEvent2ActiveChanged(isChecked)
            }
        }

        // Initial values come from the item's stored configuration, before the observers below
        // deliver any LiveData value.
        val sensitivity: Int = viewModel.item.controllerConfiguration.sensitivity
        motionCell.value = if (sensitivity == 0) "" else ConversionUtils.convertValueFrom0to255toPercentageString(this, sensitivity)

        val photocell: Int = viewModel.item.controllerConfiguration.photocell
        photocellCell.value = if (photocell != 0) ConversionUtils.convertValueFrom0to255toPercentageString(this, photocell) else ""

        // The product found for the item's hardware descriptor decides whether the external-link
        // cell appears; without a link that cell stays in its layout state and the photocell
        // divider is hidden instead.
        val utils: HardwareDescriptorUtils = HardwareDescriptorUtils()
        utils.init(viewModel.item)
        val externalLink: ExternalLinkConfiguration? = utils.product?.externalLink
        if (externalLink != null) {
            findViewById<CustomCellView>(R.id.halo_custom_cell)?.apply {
                visibility = View.VISIBLE
                val labelTV: TextView = this.labelTv
                labelTV.text = "Open " + externalLink.name
            }
        } else {
            photocellCell.dividerView.visibility = View.GONE
        }

        // Both LiveData changes funnel into checkChanges(), so menu, toggles and cell values are
        // redrawn from one place. init() runs again on refresh(), so the earlier observers go first.
        viewModel.mutableControllerConfiguration.removeObservers(this)
        viewModel.mutableAssociatedItem.removeObservers(this)
        viewModel.mutableControllerConfiguration.observe(this, object : Observer<ControllerConfiguration?> {
            override fun onChanged(configuration: ControllerConfiguration?) {
                checkChanges()
            }
        })
        viewModel.mutableAssociatedItem.observe(this, object : Observer<OperableItem?> {
            override fun onChanged(item: OperableItem?) {
                checkChanges()
            }
        })
        // Runs after the observers are registered, so fields start disabled for users without
        // editing permission.
        if(!permissionsManager.isControllerEditingAvailable) {
            disableAllFields()
        }
    }

    override fun onBackPressed() {
        exit()
    }

    /**
     * Resets the view model to the item at the current locator, which discards the pending edits,
     * then hides the keyboard.
     */
    override fun onCancelSelected() {
        viewModel.reset(viewModel.locator)
        KeyboardUtils.dismissKeyboard(activity, activity.currentFocus)
    }

    @UiThread
    override fun onClickAssociatedDeviceCell(view: View?) {
        view?.let {
            try {
                if (it.tag != null) {
                    slot = it.tag.toString().toInt()
                    SensorAssociationActivity_.intent(this)
                            .slotString(it.tag.toString())
                            .locator(viewModel.locator)
                            .showUnlink(showUnlink)
                            .preselectedItem(viewModel.mutableAssociatedItem.value?.locator)
                            .delayedAssociation(true)
                            .startForResult(ECO_SENSOR_ASSOCIATION)
                } else {
                    SensorAssociationActivity_.intent(this)
                            .title(getString(R.string.associated_device_s))
                            .locator(viewModel.locator)
                            .showUnlink(showUnlink)
                            .preselectedItem(viewModel.mutableAssociatedItem.value?.locator)
                            .delayedAssociation(true)
                            .startForResult(ECO_SENSOR_ASSOCIATION)
                }
            } catch (nfe: NumberFormatException) {
                Toast.makeText(activity, R.string.generic_error, Toast.LENGTH_SHORT).show()
            }
        } ?: run {
            // Without a view the association screen opens without the unlink option
            SensorAssociationActivity_.intent(this)
                    .title(getString(R.string.associated_device_s))
                    .locator(viewModel.locator)
                    .preselectedItem(viewModel.mutableAssociatedItem.value?.locator)
                    .delayedAssociation(true)
                    .startForResult(ECO_SENSOR_ASSOCIATION)
        }
    }

    @UiThread
    open fun onClickEcoHelper(view: View) {
        if (viewModel.isActive && permissionsManager.isControllerEditingAvailable) {
            onClickAssociatedDeviceCell(view)
        }
    }

    /**
     * The view's tag must equal an enum constant name such as "MOTION_SENSITIVITY"; the stored
     * 0–255 value is converted to a percentage for the level screen, and
     * onEvent(LevelConfiguredEvent) forwards the chosen value to the view model.
     */
    override fun onClickLevelCell(view: View?) {
        view?.tag?.let {
            val appCompatActivity: Activity = activity
            val builder: LevelConfigActivity_.IntentBuilder_ = LevelConfigActivity_.intent(appCompatActivity)
            if (LevelConfigActivity.ConfigType.MOTION_SENSITIVITY.name == it.toString()) {
                builder
                        .configType(LevelConfigActivity.ConfigType.MOTION_SENSITIVITY)
                        .configuredLevelPercentage(ConversionUtils.convertValueFrom0to255toPercentage(viewModel.mutableControllerConfiguration.value!!.sensitivity))
                        .itemLocator(viewModel.locator)
            } else if (LevelConfigActivity.ConfigType.PHOTOCELL_SENSITIVITY.name == it.toString()) {
                builder
                        .configType(LevelConfigActivity.ConfigType.PHOTOCELL_SENSITIVITY)
                        .configuredLevelPercentage(ConversionUtils.convertValueFrom0to255toPercentage(viewModel.mutableControllerConfiguration.value!!.photocell))
            }
            builder.start()
        }
    }

    @UiThread
    override fun onClickMotionEvent(view: View) {
        val configuration: ControllerConfiguration = viewModel.mutableControllerConfiguration.value!!
        MotionEventSettingsActivity_
                .intent(this)
                .standByAfter(1)
                .controllerLocator(viewModel.locator)
                .locator(viewModel.mutableAssociatedItem.value?.locator)
                .transportData(MotionEventSettingsData(configuration.initialDimming, configuration.cct, configuration.initialDelay, configuration.isDuskToDawnActive))
                .start()
    }

    @UiThread
    override fun onClickStandByEvent(view: View) {
        val configuration: ControllerConfiguration = viewModel.mutableControllerConfiguration.value!!
        MotionEventSettingsActivity_
                .intent(this)
                .standByAfter(0)
                .controllerLocator(viewModel.locator)
                .locator(viewModel.mutableAssociatedItem.value?.locator)
                .transportData(MotionEventSettingsData(configuration.standByDim, configuration.standbyCCT, configuration.standByDuration, configuration.isDuskToDawnActive))
                .start()
    }

    /**
     * Applies the same visibility and colour rules as checkChanges, so the freshly inflated menu
     * matches the current state.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_eco_controller_details, menu)
        this.menu = menu
        menu?.findItem(R.id.save)?.isVisible = viewModel.settingsChanged()
        changeMenuItemColor(menu?.findItem(R.id.save), if (isBatteryPoweredAndConnectedThroughRab) R.color.grey_6 else android.R.color.white)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * EVENT_1 updates dim and CCT for the motion event and EVENT_2 those for standby; any other
     * event value is ignored.
     */
    fun onEvent(event: TargetConfiguredEvent) {
        if (event.controllerEvent == TargetConfiguredEvent.ControllerEvent.EVENT_1) {
            viewModel.onDimAndCCT1Changed(event.dim, event.cct)
        } else if (event.controllerEvent == TargetConfiguredEvent.ControllerEvent.EVENT_2) {
            viewModel.onDimAndCCT2Changed(event.dim, event.cct)
        }
    }

    @UiThread
    open fun onHaloAppClicked(view: View) {
        val pkg: String? = HaloUtils.getHaloPackageName(viewModel.item)
        if (pkg != null) {
            if (HaloUtils.hasHaloApp(pkg, packageManager)) {
                try {
                    val launchIntent = packageManager.getLaunchIntentForPackage(pkg)
                    startActivity(launchIntent)
                } catch (ex: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(InterruptedException("error_starting_halo_app" + ex.message))
                    Toast.makeText(this, getString(R.string.halo_view_error_open_message), Toast.LENGTH_SHORT).show()
                    return
                }
            } else {
                val utils = HardwareDescriptorUtils()
                utils.init(viewModel.item)
                utils.product?.let {
                    val link: ExternalLinkConfiguration? = it.externalLink
                    if (link != null) {
                        showHaloDownloadDialog(pkg, link.name)
                        return
                    }
                }
                FirebaseCrashlytics.getInstance().recordException(InterruptedException("external_link_error"))
                Toast.makeText(this, getString(R.string.halo_view_error_open_message), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Save is refused while connected through RAB; home goes through exit, and returning true
     * marks both items as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.save -> {
                if (isBatteryPoweredAndConnectedThroughRab) {
                    userMessage?.showStandaloneSensorCannotSaveByRAB()
                } else {
                    showBTChangesSave()
                }
            }
            android.R.id.home -> exit()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    @OnActivityResult(ECO_SENSOR_ASSOCIATION)
    protected fun onResult(resultCode: Int, @OnActivityResult.Extra locator: ItemLocator?) {
        if (resultCode == Activity.RESULT_OK) {
            viewModel.onOperableItemAssociated(locator)
        }
    }

    @UiThread
    override fun onConfigurationReadStarted() {
    }

    @UiThread
    override fun onConfigurationReadFinished() {
    }

    @UiThread
    override fun refresh() {
        super.refresh()
        init()
    }

    override fun saveChanges() {
        viewModel.confirmChanges()
    }

    /**
     * Posted to the UI thread after 500 ms; the isAvailable check stops the dialog from being
     * shown once the screen is no longer available.
     */
    @UiThread(delay = 500)
    protected open fun showSavingOverlay() {
        if (!isAvailable) {
            return
        }
        overlayDialogHelper.showSavingDialog(supportFragmentManager, viewModel.name)
    }

    override fun createViewModel(): EcoControllerDetailsViewModel =
            EcoControllerDetailsViewModel_.getInstance_(this)

    /**
     * Motion and photocell levels arrive as raw 0–255 values and go to separate view-model
     * setters; other config types are ignored.
     */
    fun onEvent(event: LevelConfiguredEvent) {
        if (LevelConfigActivity.ConfigType.MOTION_SENSITIVITY == event.configType) {
            viewModel.onMotionValueChanged(event.valueFrom0to255)
        } else if (LevelConfigActivity.ConfigType.PHOTOCELL_SENSITIVITY == event.configType) {
            viewModel.onPhotocellValueChanged(event.valueFrom0to255)
        }
    }

    /**
     * Only the second delay carries isFullNight; both pass minutes and seconds separately.
     */
    fun onEvent(event: TimeDelayConfiguredEvent) {
        if (TimeDelayConfigActivity.ConfigType.TIME_DELAY_1 == event.configType) {
            viewModel.onDuration1Changed(event.minute, event.second)
        } else if (TimeDelayConfigActivity.ConfigType.TIME_DELAY_2 == event.configType) {
            viewModel.onDuration2Changed(event.minute, event.second, event.isFullNight)
        }
    }

    /**
     * A connect event dismisses any shown message, but checkChanges runs on every event, so the
     * RAB warning can come back right away.
     */
    override fun onEvent(event: ConnectionEvent) {
        AviOnLogger.i(TAG, "ConnectionEvent received, state: " + event.isConnected)
        if (event.isConnected) {
            userMessage?.let {
                if (it.isBeingShown()) {
                    it.dismiss()
                }
            }
        }
        checkChanges()
    }

    /**
     * Completes the battery-powered save: when an overlay is showing and the push belongs to this
     * item, the dialog switches to saving and the changes are sent over BLE.
     */
    override fun onEvent(event: WakeUpPushEvent) {
        super.onEvent(event)
        AviOnLogger.i(TAG, "WakeUpPushEvent id: " + event.aviId)
        if (overlayDialogHelper.isShowingDialog && event.belongsTo(viewModel.item)) {
            overlayDialogHelper.updateToSavingStandaloneDialog(supportFragmentManager)
            viewModel.sendChangesOverBLE()
        }
    }

    fun onEvent(event: LocationsSavedEvent) {
        AviOnLogger.i(TAG, "LocationUpdatedEvent")
        viewModel.onLocationUpdated()
    }

    companion object {
        private val TAG: String = EcoControllerDetailsActivity::class.java.simpleName
        private const val ECO_SENSOR_ASSOCIATION: Int = 980
        private const val TAG_EXIT_DIALOG: String = "TAG_EXIT_DIALOG"
    }
}
