/*
 * Runs the settings screen of a scene controller with four slot cells and a preset-mode switch. A
 * picked item arrives in onResult. If the controller is battery powered, the work waits behind an
 * overlay until a WakeUpPushEvent for this item; otherwise it starts at once. Each association or
 * disassociation call reports back through the AssociationCallback methods, and onStep together
 * with waitingForSave carries a two-step operation across callbacks and wake-ups. Preset mode
 * writes one target into all four slots, labelled 100% down to 25%, while without it only the
 * edited slot is written.
 */
package com.alvafen.app.device.details

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.alvafen.R
import com.alvafen.app.ble.response.event.WakeUpPushEvent
import com.alvafen.app.common.OverlayDialog
import com.alvafen.app.common.OverlayDialog_
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.ConnectionEvent
import com.alvafen.domain.ControlledAction
import com.alvafen.domain.Controller
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.User
import com.alvafen.util.AssociationComponent
import com.alvafen.util.ViewUtils

import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.OnActivityResult
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.activity_scene_controller_settings)
open class SceneControllerDetailsActivity : BaseControllersDetailsActivity<SceneControllerDetailsViewModel>(),
    AssociationCallback {

    /**
     * Its checked state, not configuration, decides how cells are labelled and which views accept
     * clicks.
     */
    @ViewById(R.id.preset_mode_enable_check)
    protected lateinit var presetModeEnable: SwitchCompat

    /**
     * Tap target used in preset mode; it shows the preset target's name or a prompt.
     */
    @ViewById(R.id.from_scene_selection)
    protected lateinit var selectedItemContainer: RelativeLayout

    @ViewById(R.id.preset_mode_container)
    protected lateinit var presetContainer: LinearLayout

    /**
     * Cells 1 to 4 stand for controller slots 1 to 4 in fillCell and for the 100, 75, 50 and 25
     * percent presets.
     */
    @ViewById(R.id.associated_device_cell_1)
    protected lateinit var associatedDeviceCell1: SceneControllerCellView

    @ViewById(R.id.associated_device_cell_2)
    protected lateinit var associatedDeviceCell2: SceneControllerCellView

    @ViewById(R.id.associated_device_cell_3)
    protected lateinit var associatedDeviceCell3: SceneControllerCellView

    @ViewById(R.id.associated_device_cell_4)
    protected lateinit var associatedDeviceCell4: SceneControllerCellView

    @ViewById(R.id.selected_item)
    protected lateinit var selectedItem: TextView

    /**
     * Preset labels for cells 1 to 4, from highest to lowest.
     */
    private val VALUE_100 = "100%"
    private val VALUE_75 = "75%"
    private val VALUE_50 = "50%"
    private val VALUE_25 = "25%"

    /**
     * Last locator returned by the item picker; null means the slot is being cleared rather than
     * assigned.
     */
    private var associatedItemLocator: ItemLocator? = null

    companion object {
        private val TAG: String = SceneControllerDetailsActivity::class.java.simpleName
    }

    /**
     * Uses the generated view model instance bound to this activity.
     */
    override fun createViewModel(): SceneControllerDetailsViewModel {
        return SceneControllerDetailsViewModel_.getInstance_(this)
    }

    /**
     * Handles the result of a disassociation step. A finished step goes to saveSingleSlot, and so
     * does the status 2 that callers pass directly when there is nothing to remove.
     */
    @UiThread
    override fun onDisassociateCompletedCallback(status: Int, locator: ItemLocator?, slotIndex: Int) {
        when {
            // any status other than 2 means a further step is still pending
            status != 2 -> {
                // The second step runs either now or, for a battery-powered controller, after the
                // next wake-up, where onEvent reads onStep 2.
                onStep = 2
                if (saveRequiresWakeUp) {
                    overlayDialog?.setNewStepSceneController()
                } else {
                    saveSingleSlot()
                }
            }
            else -> saveSingleSlot()
        }
    }

    /**
     * Handles the result of a preset association: step 1 is followed by step 2 with the same
     * target, and status 2 ends the operation.
     */
    @UiThread
    override fun onAssociateCompletedCallback(status: Int) {
        when {
            status != 2 -> {
                onStep = 2
                if (!saveRequiresWakeUp) {
                    // Without wake-ups, step 2 starts at once and looks the target up again from
                    // its locator; the !! assumes onResult set newControlledOperableItem.
                    viewModel.associateWithPreset(
                        session.currentLocation.findOperableItem(viewModel.newControlledOperableItem!!.locator), 2, this
                    )
                } else {
                    overlayDialog?.setNewStepSceneController()
                }
            }
            else -> {
                // Finishing mirrors saveSingleSlot: close the overlay, reset onStep to 1, store
                // the switch state in configuration, confirm the save and redraw.
                dismissOverlay()
                onStep = 1
                viewModel.initSlots()
                val checked = presetModeEnable.isChecked
                configuration?.isPresetMode = checked
                confirmSave()
                initView()
            }
        }
    }

    /**
     * No association component is supplied; association goes through the view model, with this
     * activity as the callback.
     */
    override val associationComponent: AssociationComponent? get() {
        return null
    }

    /**
     * All four cells follow the single editing permission; this also runs again on connection
     * changes.
     */
    @UiThread
    protected open fun checkEnableDisableElements() {
        val isControllerEditingAvailable = permissionsManager.isControllerEditingAvailable
        this.associatedDeviceCell1.isEnabled = isControllerEditingAvailable
        this.associatedDeviceCell2.isEnabled = isControllerEditingAvailable
        this.associatedDeviceCell3.isEnabled = isControllerEditingAvailable
        this.associatedDeviceCell4.isEnabled = isControllerEditingAvailable
    }

    /**
     * Replaces any open overlay with the retry overlay. The old dialog is dismissed only when
     * isAvailable is true, but its reference is dropped either way.
     */
    @UiThread
    protected open fun showRetryOverlay() {
        if (overlayDialog != null) {
            if (isAvailable) {
                overlayDialog?.dismiss()
            }
            overlayDialog = null
        }

        overlayDialog = OverlayDialog_
            .builder()
            .overlayType(OverlayDialog.OverlayType.RETRY_ASSOCIATION_SCENE_CONTROLLER)
            .itemName(viewModel.getName())
            .build()

        overlayDialog?.show(supportFragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID")
        // Setting waitingForSave makes the next wake-up of this item rerun the current onStep.
        waitingForSave = true
    }

    /**
     * Continues a pending save when this controller wakes up: the local models are updated first,
     * then the current step is sent. Reaching onStep 2 clears waitingForSave, so later wake-ups do
     * nothing for this operation.
     */
    @UiThread
    override fun onEvent(event: WakeUpPushEvent) {
        AviOnLogger.i(TAG, "WakeUpPushEvent id: " + event.aviId)
        if (waitingForSave) {
            if (event.belongsTo(viewModel.item)) {
                AviOnLogger.i(TAG, "WakeUpPushEvent for me!")
                updateAssociationUI()
                if (onStep == 2) {
                    waitingForSave = false
                }
                if (!isPresetMode) {
                    // Preset copies are removed only if the controller was in preset mode before
                    // and only while onStep is not 2. In every other case status 2 is passed
                    // straight to the callback, so saveSingleSlot finishes the work.
                    if (wasOnPresetMode() && onStep != 2) {
                        viewModel.disassociateFromPreset(
                            onStep, this, viewModel.newControlledOperableItem?.run {
                                this.locator
                            }, slot
                        )
                    } else {
                        onDisassociateCompletedCallback(
                            2, viewModel.newControlledOperableItem?.run {
                                this.locator
                            }, slot
                        )
                    }
                } else {
                    // With preset mode on, the target is associated in the current step, 1 or 2;
                    // nothing is sent if no target is set.
                    viewModel.newControlledOperableItem?.run {
                        viewModel.associateWithPreset(this, onStep, this@SceneControllerDetailsActivity)
                    }

                }
            }
        }
        // The base class receives every wake-up event, including those for other items.
        super.onEvent(event)
    }

    /**
     * Receives the item picker's result under request code 980; any result other than RESULT_OK is
     * ignored.
     */
    @OnActivityResult(980)
    protected fun onResult(resultCode: Int, @OnActivityResult.Extra associatedItemLocator: ItemLocator?) {
        if (resultCode == Activity.RESULT_OK) {
            this.associatedItemLocator = associatedItemLocator
            associatedItemLocator?.run {
                viewModel.newControlledOperableItem = session.currentLocation.findOperableItem(this)
            }
            when {
                // Battery-powered controllers are written only when awake, so the work is deferred
                // to onEvent behind the almost-done overlay.
                saveRequiresWakeUp -> {
                    overlayDialog = OverlayDialog_
                        .builder()
                        .overlayType(OverlayDialog.OverlayType.ALMOST_DONE_SCENE_CONTROLLER)
                        .itemName(viewModel.getName())
                        .build()
                    overlayDialog?.show(supportFragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID")
                    waitingForSave = true
                }
                else -> {
                    // Otherwise this does in one pass what onEvent does on wake-up: update the
                    // local models, then run the step.
                    updateAssociationUI()
                    when {
                        associatedItemLocator != null -> {
                            when {
                                // Example: switch off, slot 3 edited, controller previously in
                                // preset mode. All slot entries are cleared, slot 3 is written,
                                // then disassociateFromPreset runs. Had the controller not been in
                                // preset mode, saveSingleSlot would run at once.
                                !presetModeEnable.isChecked -> {
                                    if (wasOnPresetMode()) {
                                        viewModel.disassociateFromPreset(
                                            onStep, this@SceneControllerDetailsActivity,
                                            viewModel.newControlledOperableItem?.run {
                                                this.locator
                                            }, slot
                                        )
                                    } else {
                                        // The !! relies on newControlledOperableItem having been
                                        // set from the non-null locator above.
                                        onDisassociateCompletedCallback(
                                            2, viewModel.newControlledOperableItem!!.locator, slot
                                        )
                                    }
                                }
                                else -> {
                                    // Preset mode starts at step 1; onAssociateCompletedCallback
                                    // drives step 2.
                                    viewModel.associateWithPreset(
                                        session.currentLocation.findOperableItem(associatedItemLocator),
                                        1,
                                        this
                                    )
                                }
                            }
                        }
                        else -> {
                            // A cleared selection removes only the current slot and saves without
                            // any step sequence.
                            viewModel.disassociate(slot)
                            viewModel.saveAndUpdate()
                        }
                    }
                }
            }
        }
    }

    /**
     * Preset mode is honoured only for an authenticated user with the preset permission; otherwise
     * both the switch and configuration are forced off. Every branch then draws the view and sets
     * showUnlink.
     */
    override fun init() {
        configureHeader(settingsHeader)
        // Decides, for the whole screen, whether writes wait for a wake-up.
        saveRequiresWakeUp = viewModel.isBatteryPowered
        configuration?.isPresetMode?.let {
            this.isPresetMode = it
        }
        if (User.isAuthenticated()) {
            if (permissionsManager.isPresetModeAvailable) {
                presetModeEnable.isChecked = isPresetMode
                initView()
                showUnlink = true
            } else {
                presetModeEnable.isChecked = false
                configuration?.isPresetMode = false
                initView()
                showUnlink = true
            }
        } else {
            presetModeEnable.isChecked = false
            configuration?.isPresetMode = false
            initView()
            showUnlink = true
        }
    }

    /**
     * Writes the picked target into the local models. Example: with the switch on and lastSlot 4,
     * slots 1, 2, 3 and 4 are written; with the switch off and lastSlot 2, only slot 2 is written.
     */
    private fun associateOnPresetModeForModel(controller: Controller, lastSlot: Int) {
        if (presetModeEnable.isChecked) {
            for (i in 1..lastSlot) {
                associate(controller, i)
            }
        } else {
            // Leaving preset mode clears the copies of the target that preset mode put in other
            // slots on viewModel.item and on the session controller. Only lastSlot is then filled.
            if (wasOnPresetMode()) {
                viewModel.item.removeAllControlledItem()
                controller.removeAllControlledItem()
            }
            associate(controller, lastSlot)
        }
        // Resolved again from the stored locator, so later steps send the item found in the
        // current location.
        viewModel.newControlledOperableItem = (
            session.currentLocation.findOperableItem(associatedItemLocator)
        )
    }

    /**
     * Adds the same slot entry to the view model's controller and to the session's copy, so both
     * agree.
     */
    fun associate(controllerUpdated: Controller, slotNumber: Int) {
        viewModel.item.addControlledItem(
            associatedItemLocator?.let { ControlledAction(slotNumber, it.key) }
        )
        controllerUpdated.addControlledItem(
            associatedItemLocator?.let { ControlledAction(slotNumber, it.key) }
        )
    }

    /**
     * Applies the pending change to the view model's controller and to the same controller in the
     * session's current location, then redraws the cells. The cast requires the found item to be a
     * Controller.
     */
    private fun updateAssociationUI() {
        val updatedLocation = session.currentLocation
        val item = updatedLocation.getItem(
            viewModel.item.typeTag, viewModel.item.aviId
        ) as Controller

        if (associatedItemLocator != null) {
            // In preset mode the last slot is 4, so all slots are filled; otherwise only the
            // edited slot is.
            associateOnPresetModeForModel(item, if (presetModeEnable.isChecked) 4 else slot)
        } else {
            // A cleared selection removes the operable item and the edited slot from both models.
            viewModel.item.operableItem = null
            item.operableItem = null
            viewModel.newControlledOperableItem = null
            viewModel.item.removeControlledItemAt(slot)
            item.removeControlledItemAt(slot)
        }
        setUpControlledItems()
    }

    /**
     * Redraws the whole screen: preset labels and visibility, then cell contents and listeners,
     * then enable states.
     */
    private fun initView() {
        setPresetMode()
        setUpControlledItems()
        checkEnableDisableElements()
    }

    /**
     * The preset section is shown only to authenticated users with the preset permission; for
     * everyone else the cells are reset.
     */
    private fun setPresetMode() {
        if (User.isAuthenticated()) {
            if (permissionsManager.isPresetModeAvailable) {
                presetContainer.visibility = View.VISIBLE
                setPresetModeValues(presetModeEnable.isChecked)
            } else {
                presetContainer.visibility = View.GONE
                setPresetModeValues(false)
                resetRows()
            }
        } else {
            presetContainer.visibility = View.GONE
            setPresetModeValues(false)
            resetRows()
        }
    }

    /**
     * Passes transform to each cell together with its fixed percentage label.
     */
    private fun setPresetModeValues(transform: Boolean) {
        this.associatedDeviceCell1.changePresetMode(transform, VALUE_100)
        this.associatedDeviceCell2.changePresetMode(transform, VALUE_75)
        this.associatedDeviceCell3.changePresetMode(transform, VALUE_50)
        this.associatedDeviceCell4.changePresetMode(transform, VALUE_25)
        setPresetAssociation()
    }

    private fun resetRows() {
        associatedDeviceCell1.reset()
        associatedDeviceCell2.reset()
        associatedDeviceCell3.reset()
        associatedDeviceCell4.reset()
    }

    /**
     * The prompt text is the same in both modes; only its colour shows whether preset selection is
     * active.
     */
    private fun setPresetAssociation() {
        if (!presetModeEnable.isChecked) {
            selectedItem.text = getString(R.string.tap_to_configure)
            selectedItem.setTextColor(resources.getColor(R.color.grey_5))
        } else {
            selectedItem.text = getString(R.string.tap_to_configure)
            selectedItem.setTextColor(resources.getColor(R.color.main))
        }
    }

    /**
     * Wires the switch and cells for the current mode and fills them from viewModel.item. Because
     * a compound button holds a single listener, each call replaces the switch listener rather
     * than adding another.
     */
    private fun setUpControlledItems() {
        if (!presetModeEnable.isChecked) {
            resetRows()
        }
        setPresetAssociation()
        setListens(presetModeEnable.isChecked)
        // Toggling changes only isPresetMode and the display; configuration is updated when a save
        // completes.
        presetModeEnable.setOnCheckedChangeListener { _, isChecked ->
            setPresetModeValues(presetModeEnable.isChecked)
            setPresetAssociation()
            setListens(isChecked)
            isPresetMode = isChecked
            setAssociationRows()
        }
        setAssociationRows()
        // Editing permission gates the preset section, the switch and the selection target
        // together.
        ViewUtils.enableDisableView(presetContainer, permissionsManager.isControllerEditingAvailable)
        presetModeEnable.isEnabled = permissionsManager.isControllerEditingAvailable
        selectedItemContainer.isEnabled = permissionsManager.isControllerEditingAvailable
    }

    /**
     * In preset mode individual cells are not editable, so the selection target takes the click
     * instead.
     */
    private fun setListens(presetMode: Boolean) {
        setListeners(this.associatedDeviceCell1, !presetMode)
        setListeners(this.associatedDeviceCell2, !presetMode)
        setListeners(this.associatedDeviceCell3, !presetMode)
        setListeners(this.associatedDeviceCell4, !presetMode)
    }

    // Empty listeners swallow clicks on the element that must not react
    private fun setListeners(view: SceneControllerCellView, slotsEditable: Boolean) {
        // Authenticated users without the preset permission get clickable cells before the
        // editing-permission check is reached. Each call also sets the selection target's
        // listener, but setListens passes the same flag for all four cells, so the outcome is the
        // same.
        if (User.isAuthenticated() && !permissionsManager.isPresetModeAvailable) {
            view.setOnClickListener { onClickAssociatedDeviceCell(it) }
            selectedItemContainer.setOnClickListener { }
            return
        }
        if (permissionsManager.isControllerEditingAvailable) {
            if (slotsEditable) {
                view.setOnClickListener { onClickAssociatedDeviceCell(it) }
                selectedItemContainer.setOnClickListener { }
            } else {
                view.setOnClickListener { }
                selectedItemContainer.setOnClickListener { onClickAssociatedDeviceCell(it) }
            }
        } else {
            view.setOnClickListener { }
            selectedItemContainer.setOnClickListener { }
        }
    }

    /**
     * Fills each cell from the controlled item stored under its own slot number.
     */
    private fun setAssociationRows() {
        fillCell(this.associatedDeviceCell1, 1)
        fillCell(this.associatedDeviceCell2, 2)
        fillCell(this.associatedDeviceCell3, 3)
        fillCell(this.associatedDeviceCell4, 4)
    }

    /**
     * Reads preset mode from the view model's controller configuration, not from the switch, so
     * callers can tell whether preset copies may exist from an earlier setting.
     */
    private fun wasOnPresetMode(): Boolean {
        return viewModel.getControllerConfiguration().isPresetMode
    }

    /**
     * A slot with no entry, or whose target is not present in the current location, is left as it
     * is.
     */
    private fun fillCell(view: SceneControllerCellView, slotNumber: Int) {
        view.isEnabled = permissionsManager.isControllerEditingAvailable
        viewModel.item.getControlledItem(slotNumber)?.let {
            session.currentLocation.findAllOperableItem(it.target).takeIf { operableItem ->
                operableItem.isPresent
            }?.also { operableItem ->
                if (presetModeEnable.isChecked) {
                    // Slot numbers outside 1 to 4 get an empty label.
                    val title = when {
                        slotNumber == 1 -> VALUE_100
                        slotNumber == 2 -> VALUE_75
                        slotNumber == 3 -> VALUE_50
                        slotNumber == 4 -> VALUE_25
                        else -> ""
                    }
                    view.changePresetMode(presetModeEnable.isChecked, title)
                    setPresetAssociation()
                    // The target's name appears on the selection target only if the stored
                    // configuration is in preset mode; a switch that was just turned on still
                    // shows the prompt. Nothing changes when configuration is null.
                    configuration?.run {
                        when {
                            this.isPresetMode -> {
                                selectedItem.text = operableItem.get().name
                                selectedItem.setTextColor(resources.getColor(R.color.main))
                            }
                            else -> {
                                selectedItem.text = getString(R.string.tap_to_configure)
                                selectedItem.setTextColor(resources.getColor(R.color.grey_5))
                            }
                        }
                    }
                } else {
                    // With the switch off, a cell shows its item only if the stored configuration
                    // is not in preset mode; otherwise the cell is reset.
                    configuration?.run {
                        when {
                            !this.isPresetMode -> {
                                view.setOperableItem(operableItem.get())
                            }
                            else -> view.reset()
                        }
                    }
                }
            }
        }
    }

    /**
     * Commits the view model's changes and leaves edit mode.
     */
    override fun saveChanges() {
        viewModel.confirmChanges()
        saveCancelHelper.disableEditMode()
    }

    /**
     * An error on any slot shows the retry overlay, whatever the slot number.
     */
    override fun onAssociationErrorForSlot(slotNumber: Int) {
        showRetryOverlay()
    }

    /**
     * Saving has no confirmation step here; it commits immediately.
     */
    override fun confirmSave() {
        saveChanges()
    }

    /**
     * Ends a single-slot operation. It stores the switch state, reinitialises the slots, and
     * resets onStep and waitingForSave so wake-ups stop acting. It then closes the overlay, saves
     * and redraws.
     */
    private fun saveSingleSlot() {
        configuration?.isPresetMode = presetModeEnable.isChecked
        viewModel.initSlots()
        onStep = 1
        waitingForSave = false
        updateAssociation()
        dismissOverlay()
        confirmSave()
        initView()
    }

    /**
     * A connection change refreshes only the enabled state of the cells.
     */
    override fun onEvent(event: ConnectionEvent) {
        AviOnLogger.i(TAG, "ConnectionEvent received, state: ${event.isConnected}")
        this.checkEnableDisableElements()
    }

}
