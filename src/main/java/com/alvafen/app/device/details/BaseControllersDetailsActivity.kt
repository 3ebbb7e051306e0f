/*
 * Provides the shared behaviour behind the controller settings screens. The companion chooses the
 * concrete screen from the controller's configuration type, and subclasses supply init,
 * saveChanges and the association component. onCreate binds the view model to the locator extra,
 * prepares the unclaim process and caches the configuration; each cell click handler then opens an
 * editor screen seeded from the cached level, delay, color and slot fields. Association edits pass
 * through updateAssociatedItem, which records a pending change and whether saving must wait for a
 * battery device to wake; save then either shows a waiting overlay or pushes the association and
 * confirms. The removal, info-dialog and event-bus handlers share the overlayDialog and infoDialog
 * references, which dismissOverlay and DismissInfoEvent clear.
 */
package com.alvafen.app.device.details

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.alvafen.R
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.WakeUpMessageResponse
import com.alvafen.app.ble.response.event.WakeUpPushEvent
import com.alvafen.app.common.InfoDialog
import com.alvafen.app.common.InfoDialog_
import com.alvafen.app.common.OverlayDialog
import com.alvafen.app.common.OverlayDialogHelper_
import com.alvafen.app.common.OverlayDialog_
import com.alvafen.app.common.PromptDialog
import com.alvafen.app.common.SaveCancelHelper
import com.alvafen.app.common.SettingsHeader
import com.alvafen.app.common.UnclaimInterface
import com.alvafen.app.common.viewmodel.ViewModelContext
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.AssociateItemEvent
import com.alvafen.bus.ConnectionEvent
import com.alvafen.bus.ControllerReadUpdatedEvent
import com.alvafen.bus.DismissInfoEvent
import com.alvafen.bus.DismissOverlayEvent
import com.alvafen.bus.RefreshInfoEvent
import com.alvafen.bus.SyncInfoEvent
import com.alvafen.bus.UpdatedModelEvent
import com.alvafen.domain.ALSMode
import com.alvafen.domain.ControlledAction
import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.IdLocator
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.MotionSensorMode
import com.alvafen.domain.OccupancyMode
import com.alvafen.domain.OperableItem
import com.alvafen.util.AssociationComponent
import com.alvafen.util.DateUtils
import com.alvafen.utilities.ConversionUtils
import com.alvafen.utilities.misc.KeyboardUtils

import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.UiThread

@EActivity
abstract class BaseControllersDetailsActivity<VM : BaseControllerDetailsViewModel<*>> : ItemSettingsActivity<VM>(),
    ControllersDetailsView, ViewModelContext, UnclaimInterface, SaveCancelHelper.SaveCancelInterface {

    companion object {
        private val TAG = BaseControllersDetailsActivity::class.java.simpleName

        /**
         * Request codes passed to startForResult: 980 for the association picker and 981 for the
         * backlight palette.
         */
        const val ASSOCIATED_DEVICE_CODE = 980
        const val BACKLIGHT_COLOR_SELECTED = 981
        /**
         * Text shown in cells whose value cannot be read because the controller is not reachable.
         */
        val NON_READ_VALUE = "-"

        /**
         * Each type check compares against a single configuration type, so a controller matches at
         * most one of these helpers.
         */
        fun isCreeSensor(controller: Controller): Boolean {
            return ControllerConfiguration.Type.CREE_BACKLIGHT == controller.controllerConfiguration.type
        }

        fun isECOSensor(controller: Controller): Boolean {
            return ControllerConfiguration.Type.ECO_SENSOR == controller.controllerConfiguration.type
        }

        fun isMcWongSensor(controller: Controller): Boolean {
            return ControllerConfiguration.Type.MC_WONG_SENSOR == controller.controllerConfiguration.type
        }

        fun isSceneControllerSensor(controller: Controller): Boolean {
            return ControllerConfiguration.Type.SCENE_CONTROLLER == controller.controllerConfiguration.type
        }

        /**
         * Picks the details screen from the configuration type. A controller whose type matches
         * none of the four checks opens the generic ControllersDetailsActivity_, and every branch
         * passes only the locator.
         */
        fun startControllersDetails(activity: Activity?, controller: Controller) {
            if (isMcWongSensor(controller)) {
                McWongControllerDetailsActivity_.intent(activity).locator(controller.locator).start()
            }
            else if (isCreeSensor(controller)) {
                CreeBacklightControllerDetailsActivity_.intent(activity).locator(controller.locator).start()
            }
            else if (isECOSensor(controller)) {
                EcoControllerDetailsActivity_.intent(activity).locator(controller.locator).start()
            }
            else if (isSceneControllerSensor(controller)) {
                SceneControllerDetailsActivity_.intent(activity).locator(controller.locator).start()
            }
            else {
                ControllersDetailsActivity_.intent(activity).locator(controller.locator).start()
            }
        }
    }

    /**
     * Read once in onCreate. While it is null, the ALS and motion-sensor cell handlers do nothing.
     */
    var configuration: ControllerConfiguration? = null

    /**
     * Injected from the launching intent. onCreate needs it to be present, because
     * viewModel.initialize uses it before anything else reads the item.
     */
    @Extra
    protected lateinit var locator: ItemLocator
    /**
     * Backlight color value and palette index passed to PaletteActivity as the starting selection.
     */
    protected var colorSelected: Int = 0
    protected var colorIndexSelected: Int = 0
    protected var isActiveValue: Boolean = false

    /**
     * Luz
     */
    protected var photocellLevelFrom0to255: Int = 0
    protected var alsLuxLevelFrom0to255: Int = 0 // closed loop lux level

    /**
     * Fecha y Hora
     */

    @JvmField
    protected var slot: Int = 0
    /**
     * Hour, minute and second values for the two time delays. onClickTimeCell passes them to the
     * delay editor as the initial selection.
     */
    protected var hourDelay1: Int = 0
    protected var minuteDelay1: Int = 0
    protected var secondsDelay1: Int = 0
    protected var hourDelay2: Int = 0
    protected var minuteDelay2: Int = 0
    protected var secondsDelay2: Int = 0

    /**
     * Movimiento
     */

    protected var motionLevelFrom0to255: Int = 1
    /**
     * Current sensitivity passed to SensitivityConfigActivity as its starting value.
     */
    protected var sensitivitySelected: Int = 3
    protected var dimLevelFrom0to255: Int = 1

    /**
     * Drives the save and cancel controls. canSave and refresh read its edit-mode flag.
     */
    @Bean
    open lateinit var saveCancelHelper: SaveCancelHelper

    protected var isPresetMode: Boolean = false
    protected var wasOnPresetMode: Boolean = false

    /**
     * Set by showCompleteInfo and cleared on DismissInfoEvent. The date, time and wake-up
     * callbacks update it only while it is non-null.
     */
    protected var infoDialog: InfoDialog? = null
    protected var showingInfoView = false
    protected var overlayDialog: OverlayDialog? = null
    protected var forceRemoveDialog: AlertDialog? = null
    protected var overlayType = OverlayDialog.OverlayType.ALMOST_DONE
    /**
     * Set when save has to wait for a battery device to wake up. dismissOverlay clears it.
     */
    protected var waitingForSave: Boolean = false
    /**
     * Forwarded to SensorAssociationActivity when the associated-device cell carries a tag or is
     * clicked through a non-null view.
     */
    protected var showUnlink: Boolean = false
    /**
     * Set in updateAssociatedItem to the device's battery-powered flag once the user changes the
     * association. save reads it to decide between waiting and confirming at once.
     */
    protected var saveRequiresWakeUp: Boolean = false

    private val NUMBER_OF_STEPS = 2
    /**
     * dismissOverlay resets it to 1.
     */
    protected var onStep: Int = 1

    @AfterInject
    protected fun afterInject() {
        // saveCancelHelper is initialised here, with this activity in both roles, and again in
        // onCreate with the save label.
        saveCancelHelper.init(this, this)
        if (overlayDialogHelper != null) {
            overlayDialogHelper = OverlayDialogHelper_.getInstance_(this)
        }
    }

    @AfterViews
    protected fun afterViews() {
        // Subclasses fill their views in init, so it runs only after the views have been injected.
        init()
    }

    /**
     * Shows a confirmation prompt. Only the positive button acts: it shows a progress message and
     * then starts the forced removal through unClaimProcess.
     */
    override fun askForForceRemove() {
        val promptDialog = PromptDialog()
        promptDialog.configureOkCancel(R.string.broken_device_title, R.string.device_broken_text,
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        publishProgress(R.string.unregistering_device, R.string.processing_message)
                        unClaimProcess.forceRemove()
                    }
                }
            })
        promptDialog.show(activity.supportFragmentManager, TAG)
    }

    /**
     * Sends an association request from this controller to its current operable item.
     */
    protected fun associateALS() {
        AviOnLogger.i(TAG, "ALS associate for controller id: " + this.viewModel.item.aviId +
            " target: " + this.viewModel.item.operableItem.aviId + " ")

        val action = ControlledAction(3, this.viewModel.item.operableItem.aviId)
        val bleService = this.bleService
        // The callback only logs whether the response succeeded and changes no state.
        bleService.associate(this.viewModel.item, action,
            MessageResponseCallback<MessageResponse> { response, messageResponseCode ->
                AviOnLogger.i(TAG, "ALS associate result code: " + messageResponseCode.isSuccess)
            })
    }

    /**
     * Saving is offered only while the helper is in edit mode.
     */
    override fun canSave(): Boolean {
        return saveCancelHelper.isInEditMode
    }

    /**
     * Copies the title typed in the header into the view model as the pending name, without
     * saving.
     */
    protected fun changeControllerName() {
        val cellController = this.settingsHeader.itemTitle
        viewModel.newName = cellController
    }

    /**
     * Fills the header from the view model: image selected, device type tag, name, picture date
     * and picture.
     */
    protected fun configureHeader(settingsHeader: SettingsHeader) {

        settingsHeader.setItemImageSelected(true)
        settingsHeader.deviceType = viewModel.item.typeTag
        settingsHeader.setItemTitle(viewModel.name).setItemImageDate(viewModel.item.pictureLastUpdate).setItemImage(viewModel.item.picture)
    }

    /**
     * Removal needs claiming permission for the item and is refused when the device runs on
     * battery and is reached only through the RAB.
     */
    override fun isRemoveEnabled(): Boolean
        = this.permissionsManager.isClaimingAvailable(viewModel.item) && !isBatteryPoweredAndConnectedThroughRab

    /**
     * May be null. Every use in this class goes through a null check, so subclasses without
     * association UI can return null.
     */
    protected abstract val associationComponent: AssociationComponent?

    abstract fun saveChanges()

    /**
     * Default implementation, can be overridden by subclasses.
     */
    protected open fun confirmSave() {
        // Subclasses may override this to add their own steps; save calls it after any association
        // update.
        viewModel.confirmChanges()
    }

    abstract fun init()


    /**
     * For a reachable controller with 3 behaviors, this returns "3 " followed by the behavior_s
     * string. With no behaviors it returns the tap-to-configure prompt, and when the controller is
     * unreachable it returns "-".
     */
    protected fun getBehaviorsCellText(): String {
        val behaviorsCellText: String
        if (viewModel.isReachable) {
            if (viewModel.item.behaviors.size > 0) {
                behaviorsCellText = "${behaviorsQuantity} ${getString(R.string.behavior_s)}"
            }
            else {
                behaviorsCellText = getString(R.string.tap_to_configure)
            }
        }
        else {
            behaviorsCellText = NON_READ_VALUE
        }
        return behaviorsCellText
    }

    protected val behaviorsQuantity: Int
        get() = viewModel.item.behaviors.size

    /**
     * Given hours, minutes and seconds, they will be converted to format [hh]:[mm]:[ss]
     */
    protected fun getTimeFormatted(delayHour: Int, delayMin: Int, delaySec: Int): String {
        // Pads each part to at least two digits, so (1, 5, 9) gives "01:05:09". Values of 100 or
        // more keep all their digits.
        val hourText = "%02d".format(delayHour)
        return "$hourText:${getTimeFormatted(delayMin, delaySec)}"
    }

    /**
     * Given an hour and minutes, they will be converted to format [hh]:[mm]
     */
    protected fun getTimeFormatted(delayHour: Int, delayMin: Int): String {
        // For example, (7, 30) gives "07:30".
        val hourText = "%02d".format(delayHour)
        val minuteText = "%02d".format(delayMin)
        return "$hourText:$minuteText"
    }

    /**
     * Helper to store the associated item with a CustomCellView and update its text
     *
     * @param itemLocator The new associated item
     * @param customCellView The CustomCellView so its text is refreshed
     */
    protected fun handleAssociationResult(itemLocator: ItemLocator?, customCellView: CustomCellView?) {
        // A null locator clears the association in the view model. Otherwise the item is looked up
        // in the session's current location.
        if (itemLocator == null) {
            viewModel.updateAssociatedItem(null)
        }
        else {
            val pickedOperableItem = this.session.currentLocation.findOperableItem(itemLocator)
            viewModel.updateAssociatedItem(pickedOperableItem)
        }
        if (customCellView != null) {
            // The cell text comes from the view model after the update, so it reflects the cleared
            // or new item.
            customCellView.setValue(viewModel.getAssociatedDeviceText(this))
        }
    }

    /**
     * True only when the device is battery-powered, the BLE mesh is not active and the application
     * can reach the RAB.
     */
    protected val isBatteryPoweredAndConnectedThroughRab: Boolean
        get() = viewModel.item.hardwareDescriptor.isBatteryPowered &&
            !bleService.isMeshActive && aviOnApplication.canReachRab()

    @UiThread
    override fun onBatteryDeviceUnclaimProcess() {
        // Closes any force-remove prompt and switches the existing overlay into its unclaiming
        // state. Both calls are skipped when the reference is null.
        this.forceRemoveDialog?.dismiss()
        this.overlayDialog?.setUnclaiming()
    }

    /**
     * Call this to reset the activity to its initial state
     */
    override fun onCancelSelected() {
        // Hides the keyboard first. Re-running init then restores the views from the view model,
        // and the helper leaves edit mode.
        KeyboardUtils.dismissKeyboard(this.activity, this.activity.currentFocus)
        init()
        saveCancelHelper.disableEditMode()
    }

    /**
     * @param view The view clicked on.
     */
    @UiThread
    open fun onClickALSCell(view: View) {
        // Opens the behavior modes screen limited to ALS mode. When the controller is unreachable,
        // NOT_SET is passed instead of the stored mode.
        configuration?.let { config ->
            BehaviorModesActivity_.intent(this).controllerLocator(viewModel.locator).behaviorId(IdLocator(0)).isALSModeOnly(true).alsMode(if (viewModel.isReachable) ALSMode.Companion.fromCode(config.alsMode) else ALSMode.NOT_SET).start()
        }
    }

    /**
     * Affects the controller controlled item
     *
     * @param view The view clicked on
     */
    @UiThread
    open fun onClickAssociatedDeviceCell(view: View?) {
        if (view != null) {
            try {
                if (view.tag != null) {
                    // The tag must be a number. It becomes the slot used later by
                    // setUpOperableItems and updateAssociation, and it is also passed on as the
                    // slot string.
                    slot = Integer.parseInt(view.tag.toString())
                    SensorAssociationActivity_.intent(this).slotString(view.tag.toString()).locator(viewModel.locator).showUnlink(showUnlink).startForResult(ASSOCIATED_DEVICE_CODE)
                }
                else {
                    SensorAssociationActivity_.intent(this).title(getString(R.string.title_associated_device)).locator(viewModel.locator).showUnlink(showUnlink).startForResult(ASSOCIATED_DEVICE_CODE)
                }
            } catch (exception: NumberFormatException) {
                // A non-numeric tag only shows a generic error toast. The picker is not opened and
                // slot keeps its old value.
                Toast.makeText(activity, R.string.generic_error, Toast.LENGTH_SHORT).show()
            }

        }
        else {
            // With no view, the picker opens with the default title and without the showUnlink
            // flag.
            SensorAssociationActivity_.intent(this).title(getString(R.string.title_associated_device)).locator(viewModel.locator).startForResult(ASSOCIATED_DEVICE_CODE)
        }
    }

    /**
     * @param view The view clicked on.
     */
    @UiThread
    open fun onClickBehaviorsCell(view: View) {
        BehaviorsListActivity_.intent(this).controllerLocator(viewModel.locator).start()
    }

    /**
     * @param view The view clicked on
     */
    @UiThread
    open fun onClickColorCell(view: View) {
        // The result comes back under BACKLIGHT_COLOR_SELECTED.
        PaletteActivity_.intent(this).originalColorValue(colorSelected)
            .originalColorNumber(colorIndexSelected).startForResult(BACKLIGHT_COLOR_SELECTED)
    }

    /**
     * @param view The view clicked on
     */
    @UiThread
    open fun onClickLevelCell(view: View?) {
        // The view's tag holds a LevelConfigActivity config type name. Each check below compares
        // against one name, so at most one of them configures the intent.
        if (view != null && view.tag != null) {
            val activity = LevelConfigActivity_.intent(this.activity)

            if (LevelConfigActivity.ConfigType.MC_WONG_DIM_LEVEL.name == view.tag.toString()) {
                activity.configType(LevelConfigActivity.ConfigType.MC_WONG_DIM_LEVEL)
                    .configuredLevelPercentage(ConversionUtils.convertValueFrom0to255toPercentage(dimLevelFrom0to255))
                    .configuredMaxValuePercentage(ConversionUtils.convertValueFrom0to255toPercentage(motionLevelFrom0to255))
            }

            if (LevelConfigActivity.ConfigType.MC_WONG_MOTION_LEVEL.name == view.tag.toString()) {
                activity.configType(LevelConfigActivity.ConfigType.MC_WONG_MOTION_LEVEL)
                    .configuredLevelPercentage(ConversionUtils.convertValueFrom0to255toPercentage(motionLevelFrom0to255))
            }

            if (LevelConfigActivity.ConfigType.MOTION_SENSITIVITY.name == view.tag.toString()) {
                activity.configType(LevelConfigActivity.ConfigType.MOTION_SENSITIVITY)
                    .configuredLevelPercentage(ConversionUtils.convertValueFrom0to255toPercentage(motionLevelFrom0to255))
                    .itemLocator(viewModel.locator)
            }

            if (LevelConfigActivity.ConfigType.PHOTOCELL_SENSITIVITY.name == view.tag.toString()) {
                activity.configType(LevelConfigActivity.ConfigType.PHOTOCELL_SENSITIVITY)
                    .configuredLevelPercentage(ConversionUtils.convertValueFrom0to255toPercentage(photocellLevelFrom0to255))
            }

            if (LevelConfigActivity.ConfigType.ALS_CLOSED_LOOP.name == view.tag.toString()) {
                activity.configType(LevelConfigActivity.ConfigType.ALS_CLOSED_LOOP).configuredLevelPercentage(alsLuxLevelFrom0to255)
            }

            // The intent is started whenever the tag is non-null, including when the tag matched
            // none of the names above.
            activity.start()
        }
    }

    /**
     * @param view The view clicked on.
     */

    @UiThread
    open fun onClickMSCell(view: View) {
        configuration?.let { config ->
            BehaviorModesActivity_.intent(this).controllerLocator(viewModel.locator).behaviorId(IdLocator(0)).isMSModeOnly(true).msMode(if (viewModel.isReachable) MotionSensorMode.Companion.fromCode(config.motionOperationMode) else MotionSensorMode.NOT_SET).occupancyMode(if (viewModel.isReachable) OccupancyMode.Companion.fromCode(config.occupancyMode) else OccupancyMode.NOT_SET).start()
        }
    }

    /**
     * @param view The view clicked on
     */
    @UiThread
    open fun onClickMotionEvent(view: View) {
        // Opens the motion event settings with standByAfter set to 1. The !! on operableItem
        // throws if the controller has no controlled item.
        val parent = MotionEventSettingsActivity_.intent(this).standByAfter(1)
        parent.controllerLocator(viewModel.locator).locator(viewModel.item.operableItem!!.locator).start()
    }

    /**
     * @param view The view clicked on
     */

    @UiThread
    open fun onClickSensitivityCell(view: View) {
        // Starts the screen without waiting for a result.
        SensitivityConfigActivity_.intent(activity).configuredSensitivity(sensitivitySelected).start()
    }

    /**
     * @param view The view clicked on
     */
    @UiThread
    open fun onClickStandByEvent(view: View) {

        // Uses the same screen as onClickMotionEvent but with standByAfter set to 0, and it has
        // the same requirement that a controlled item exists.
        val parent = MotionEventSettingsActivity_.intent(this).standByAfter(0)
        parent.controllerLocator(viewModel.locator).locator(viewModel.item.operableItem!!.locator).start()
    }

    /**
     * @param view The view clicked on
     */
    @UiThread
    open fun onClickTimeCell(view: View?) {
        // The tag selects the delay: each branch passes that delay's stored hour, minute and
        // second along with an uppercase title.
        if (view != null && view.tag != null) {
            if (TimeDelayConfigActivity.ConfigType.TIME_DELAY_1.name == view.tag.toString()) {
                TimeDelayConfigActivity_.intent(activity).configType(TimeDelayConfigActivity.ConfigType.TIME_DELAY_1).title(resources.getString(R.string.time_delay_1).toUpperCase()).hourSelected(hourDelay1).minuteSelected(minuteDelay1).secondSelected(
                    secondsDelay1).start()
            }
            if (TimeDelayConfigActivity.ConfigType.TIME_DELAY_2.name == view.tag.toString()) {
                TimeDelayConfigActivity_.intent(activity).configType(TimeDelayConfigActivity.ConfigType.TIME_DELAY_2).title(resources.getString(R.string.time_delay_2).toUpperCase()).hourSelected(hourDelay2).minuteSelected(minuteDelay2).secondSelected(
                    secondsDelay2).start()
            }
        }
    }

    /**
     * Empty hooks that subclasses can override.
     */
    override fun onConfigurationReadStarted() {}

    override fun onConfigurationReadFinished() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setActionBarTitle(getString(R.string.title_edit_controller))

        // Must run before unClaimProcess.init and the configuration read, since both use the view
        // model's item.
        viewModel.initialize(locator, this)
        unClaimProcess.init(viewModel.item, this, bleService)

        // Initialises the helper again, this time with the save label.
        saveCancelHelper.init(this, this, getString(R.string.save))
        // Cached for the ALS and motion-sensor click handlers.
        configuration = viewModel.getControllerConfiguration()
    }

    @UiThread
    override fun onDateAndTimeNotUpdated() {
        // Both fields show the no-sync text when the controller's date and time could not be
        // updated.
        infoDialog?.let { dialog ->
            dialog.updateDate(getString(R.string.no_sync))
            dialog.updateTime(getString(R.string.no_sync))
        }
    }

    @UiThread
    override fun onDateInfoLoaded(date: String) {
        infoDialog?.updateDate(date)
    }

    override fun onDestroy() {
        // Drops the reference so later callbacks such as onBatteryDeviceUnclaimProcess find no
        // overlay to touch.
        overlayDialog = null
        super.onDestroy()
    }

    override fun onDeviceUnclaimProcess() {
        // Builds an overlay only when none is showing. When remove has already shown one for a
        // battery device, no second overlay is created.
        if (overlayDialog == null) {
            val batteryPowered = unClaimProcess.isBatteryPowered()
            overlayType = if (batteryPowered) OverlayDialog.OverlayType.UNCLAIM_BATTERY_DEVICE else OverlayDialog.OverlayType.UNCLAIM
            overlayDialog = OverlayDialog_.builder().overlayType(overlayType).itemName(viewModel.name).build()
            overlayDialog!!.show(supportFragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID")
        }
    }

    open fun onEvent(event: WakeUpPushEvent) {
        // Wake-up pushes refresh the info dialog only while it is open and only when the push
        // belongs to this controller.
        if (showingInfoView && event.belongsTo(viewModel.item)) {
            val response = event.response
            refreshInfoView(response)
        }
    }

    override fun onImageActive() {
        // A new picture is saved straight away through the subclass's saveChanges.
        saveChanges()
    }

    @UiThread
    override fun onItemNotFound() {
        // Closes any removal overlay before prompting. Try again restarts the unclaim, the
        // broken-device button opens the force-remove prompt, and cancel does nothing.
        dismissOverlay()
        val promptDialog = PromptDialog()
        promptDialog.configure(
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> unClaimProcess.unClaim()
                    DialogInterface.BUTTON_NEUTRAL -> askForForceRemove()
                }
            },
            R.string.device_not_in_range,
            R.string.remove_failed,
            R.string.try_again,
            R.string.broken_device,
            R.string.cancel
        )
        promptDialog.show(supportFragmentManager, "com.alvafen.app.device.details.FAIL_REMOVE")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)

        when (item.itemId) {
            R.id.menu_save -> {
                onSaveSelected()
                return true
            }
            R.id.menu_info -> {
                // Pings the controller before opening the info dialog, so the date, time and
                // wake-up callbacks can fill the dialog once it is shown.
                viewModel.ping()
                showCompleteInfo()
                return true
            }
            else -> return true
        }
    }

    override fun onResumeFragments() {
        super.onResumeFragments()

        // When a new name is pending, the header title is copied into the view model and edit mode
        // is left. The menu is rebuilt in every case.
        if (this.settingsHeader != null && this.settingsHeader.itemTitle != null && viewModel.newName != "") {
            changeControllerName()
            saveCancelHelper.disableEditMode()
        }
        supportInvalidateOptionsMenu()
    }

    override fun onSaveSelected() {
        saveChanges()
    }

    override fun onStart() {
        super.onStart()
        this.unClaimProcess.registerReceivers()
    }

    override fun onStop() {
        super.onStop()

        // Notifies the view model, unregisters the receivers registered in onStart and then posts
        // the item, in that order.
        viewModel.notifyUpdateModel()

        unClaimProcess.unRegisterReceivers()
        // Post modified item
        eventManager.post(UpdatedModelEvent(viewModel.item))
    }

    @UiThread
    override fun onTimeInfoLoaded(time: String) {
        infoDialog?.updateTime(time)
    }

    @UiThread
    override fun onUnClaimCompleted() {
        dismissOverlay()
        backToHome()
    }

    @UiThread
    override fun onUnClaimFail() {
        dismissOverlay()
        unpublishProgress()
        showMessage(R.string.unclaim_fail)
    }

    @UiThread
    override fun refresh() {
        if (this.settingsHeader != null) {

            // A pending non-empty new name takes precedence over the stored name.
            this.settingsHeader.setItemTitle(if (viewModel.newName.isEmpty()) viewModel.name else viewModel.newName)
            // In edit mode the header shows the newly picked picture; otherwise it shows the saved
            // one.
            this.settingsHeader.setItemImage(if (!(saveCancelHelper.isInEditMode)) viewModel.pictureResource else viewModel.newPictureID)
        }

        // Firmware versions and the MAC address are refreshed only while the info dialog exists.
        infoDialog?.let { dialog ->
            val hardwareDescriptorUtils = viewModel.hardwareDescriptorUtils
            dialog.updateFirmwareVersions(hardwareDescriptorUtils.firmwares)
            dialog.updateMACAddress(hardwareDescriptorUtils.deviceMAC)
        }
    }

    @UiThread
    open fun refreshInfoView(wakeUp: WakeUpMessageResponse) {
        // The battery level comes from the wake-up response, and the firmware list from the view
        // model.
        infoDialog?.updateBatteryLevel(wakeUp.batteryLevel)
        infoDialog?.updateFirmwareVersions(viewModel.hardwareDescriptorUtils.firmwares)
    }

    override fun remove() {
        // Battery devices get an overlay before the unclaim starts, and scene controllers use
        // their own overlay type. Mains-powered devices start the unclaim with no overlay here.
        val batteryPowered = unClaimProcess.isBatteryPowered()
        if (batteryPowered) {
            overlayType = OverlayDialog.OverlayType.UNCLAIM_BATTERY_DEVICE
            if (ControllerConfiguration.Type.SCENE_CONTROLLER == viewModel.item.controllerConfiguration.type) {
                overlayType = OverlayDialog.OverlayType.UNCLAIM_SCENE_CONTROLLER
            }
            overlayDialog = OverlayDialog_.builder().overlayType(overlayType).itemName(viewModel.name).build()
            overlayDialog?.show(supportFragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID")
        }
        unClaimProcess.unClaim()
    }

    protected fun save() {
        // When a battery device's association changed, the save only shows the almost-done overlay
        // and sets waitingForSave, and it neither updates the association nor confirms.
        if (saveRequiresWakeUp) {
            overlayDialog = OverlayDialog_.builder().overlayType(OverlayDialog.OverlayType.ALMOST_DONE).itemName(viewModel.name).build()
            overlayDialog?.show(supportFragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID")
            waitingForSave = true
        }
        else {
            // Otherwise a changed association is pushed only for mains-powered devices, and
            // confirmSave runs in every case.
            this.associationComponent?.let {
                if (it.isAssociationChanged()) {
                    if (!viewModel.isBatteryPowered) {
                        updateAssociation()
                    }
                }
            }
            confirmSave()
        }
    }

    protected fun sendIntentForResultAndFinish(locator: ItemLocator?) {
        val intent = Intent()
        // The caller receives the locator under the "itemLocator" key with RESULT_OK, and this
        // screen closes.
        intent.putExtra("itemLocator", locator)
        this.setResult(Activity.RESULT_OK, intent)
        this.finish()

    }

    @UiThread
    open fun setUpOperableItems() {
        var controlledOperableItem = viewModel.newControlledOperableItem

        // Slot 0 keeps the pending item from the view model. Any other slot uses the target of the
        // item that the controller already controls in that slot, when it has one.
        if (slot != 0) {
            val controlledItem = viewModel.item.getControlledItem(slot)
            if (controlledItem != null) {
                controlledOperableItem = this.session.currentLocation.findOperableItem(controlledItem.target).get() as OperableItem
            }
        }
        // Feeds the association component the devices, groups, scenes and name, with the resolved
        // item as the current selection.
        if (this.associationComponent != null) {
            this.associationComponent!!.setUpOperableItems(viewModel.getDevices(), viewModel.getGroups(), viewModel.getScenes(), viewModel.name, controlledOperableItem)
        }
        // This runs after the component is set up; on this first pass the component's initial
        // position has not been set yet.
        updateAssociatedItem()
    }

    fun showCompleteInfo() {
        // Battery devices get a dismiss-only dialog, while other devices get refresh and sync
        // actions. The hardware check-up section is always hidden.
        infoDialog = InfoDialog_.builder().infoType(
            if (viewModel.isBatteryPowered)
                InfoDialog.InfoType.DISMISS
            else
                InfoDialog.InfoType.REFRESH_AND_SYNC)
            .title(viewModel.name)
            .hardwareDescriptor(viewModel.item.hardwareDescriptor).shouldDisplayCheckUp(false)
            .build()

        infoDialog!!.show(supportFragmentManager, "INFO_DIALOG_FRAGMENT_ID")

        // Lets WakeUpPushEvent update the dialog. It is reset when DismissInfoEvent arrives.
        showingInfoView = true
    }

    /**
     * Updates the new associated item, this value needs to be saved to be effective
     */

    @UiThread
    protected open fun updateAssociatedItem() {

        // Shows the picked item's name on the controls button, or the associate prompt with the
        // controller's name when nothing is picked.
        if (viewModel.newControlledOperableItem != null) {
            this.associationComponent?.showControlsButton(viewModel.newControlledOperableItem?.name)
        }
        else {
            this.associationComponent?.showAssociateText(viewModel.item.name)
        }

        // Before the component's initial position is set, this only posts the current association.
        // After that, each call marks the association as changed and requires a wake-up if the
        // device runs on battery.
        this.associationComponent?.let { associationComponent ->

            if (associationComponent.isInitialPositionSet()) {
                eventManager.post(AssociateItemEvent(viewModel.newControlledOperableItem != null, viewModel.newControlledOperableItem))
                saveRequiresWakeUp = viewModel.isBatteryPowered
                associationComponent.setAssociationChanged(true)
            }
            else if (viewModel.newControlledOperableItem != null) {
                eventManager.post(AssociateItemEvent(true, viewModel.newControlledOperableItem))
            }
            else {
                eventManager.post(AssociateItemEvent(false, null))
            }
        }

        // Set after the first pass, so the setup call from setUpOperableItems never counts as a
        // user change.
        this.associationComponent?.setInitialPositionSet(true)

    }

    fun updateAssociation() {
        // Associates the picked item in the current slot, or clears that slot when nothing is
        // picked.
        if (viewModel.newControlledOperableItem != null) {
            viewModel.newControlledOperableItem?.let {
                viewModel.associate(it, slot)
            }
        }
        else {
            viewModel.disassociate(slot)
        }
    }

    /**
     * Stores the header title as the new name in the [VM] and saves the changes.
     */
    protected fun updateControllerName() {
        val cellController = this.settingsHeader.itemTitle

        viewModel.newName = cellController

        saveChanges()
    }

    internal fun updateDate() {
        val aviId = viewModel.aviId

        // Sends the current time to the controller. The callback re-reads the date whatever the
        // response code is.
        bleService.setDate(aviId, DateUtils.get().now(), MessageResponseCallback<MessageResponse> { response, code -> fetchDate() })
    }

    override fun updateName(name: String) {
        if (this.settingsHeader != null) {
            // Trims characters up to and including the space from both ends. For "  Lamp ",
            // startIndex stops at 2, endIndex stops at 5, and the title becomes "Lamp". An
            // all-blank or empty name gives an empty title.
            var startIndex = 0
            var endIndex = name.length - 1
            var startFound = false

            while (startIndex <= endIndex) {
                val c = name[if (!startFound) startIndex else endIndex]

                if (!startFound) {
                    if (c <= ' ') {
                        startIndex++
                    } else {
                        startFound = true
                    }
                } else {
                    if (c <= ' ') {
                        endIndex--
                    } else {
                        break
                    }
                }
            }
            this.settingsHeader.setItemTitle(name.subSequence(startIndex, endIndex + 1).toString())
        }
        // Runs even without a header. It reads the header title into the view model and saves.
        updateControllerName()
    }

    fun onEvent(refreshInfoEvent: RefreshInfoEvent) {
        // A refresh request from the info dialog only re-reads the date.
        fetchDate()
    }

    fun onEvent(dismissInfoEvent: DismissInfoEvent) {

        // Clearing both fields stops the wake-up and date callbacks from updating a dialog that
        // has been closed.
        showingInfoView = false
        infoDialog = null
    }

    open fun onEvent(dismissOverlayEvent: DismissOverlayEvent) {
        dismissOverlay()
    }

    override fun onEvent(connectionEvent: ConnectionEvent) {
        AviOnLogger.i(TAG, "ConnectionEvent received, state: " + connectionEvent.isConnected)

        // Rebuilds the menu so its items follow the new connection state.
        supportInvalidateOptionsMenu()
    }

    fun onEvent(syncEvent: SyncInfoEvent) {
        // A sync request from the info dialog writes the phone's current time to the controller.
        updateDate()
    }

    open fun onEvent(event: ControllerReadUpdatedEvent) {
        AviOnLogger.i(TAG, "ControllerReadUpdatedEvent received")

        // Asks the view model to read the configuration again. The cached configuration field is
        // not reassigned here.
        viewModel.readControllerConfiguration()
    }

    @UiThread
    protected open fun dismissOverlay() {
        if (overlayDialog != null) {
            // The dialog is dismissed only while the activity is available, and any exception is
            // only logged.
            if (isAvailable) {
                try {
                    overlayDialog?.dismiss()
                } catch (e: Exception) {
                    AviOnLogger.e(TAG, e.toString())
                }

            }
            // The reference is cleared even when the dismiss was skipped or failed.
            overlayDialog = null

        }
        // These resets run even when no overlay was showing.
        waitingForSave = false
        onStep = 1
    }

}
