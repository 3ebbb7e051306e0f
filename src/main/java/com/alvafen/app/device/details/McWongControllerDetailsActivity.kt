/*
 * Shows and edits a sensor controller's settings as a list of cells. When a configuration read
 * finishes, init fills each cell from viewModel.item.controllerConfiguration and substitutes
 * defaults where a value is zero, negative or unreadable. Picker screens report back through
 * onEvent handlers. Each handler stores the new value in its field, refreshes the matching cell
 * and sends the value through the view model with an EmptyAckMessageResponse. Whether a cell is
 * enabled depends on editing permission, on an operable item being present and, for some cells, on
 * the last read having succeeded; that check reruns after reads, association results and
 * connection changes.
 */
package com.alvafen.app.device.details

import android.app.Activity
import androidx.lifecycle.Observer

import com.alvafen.R
import com.alvafen.app.ble.response.EmptyAckMessageResponse
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.ConnectionEvent
import com.alvafen.bus.LevelConfiguredEvent
import com.alvafen.bus.MSModeALSModeChangedEvent
import com.alvafen.bus.SensitivityConfiguredEvent
import com.alvafen.bus.TimeDelayConfiguredEvent
import com.alvafen.bus.UserMessageRetryEvent
import com.alvafen.domain.ALSMode
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.MotionSensorMode
import com.alvafen.util.AssociationComponent
import com.alvafen.utilities.ConversionUtils

import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.OnActivityResult
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.activity_mcwong_sensor_controller_settings)
open class McWongControllerDetailsActivity :
    BaseControllersDetailsActivity<McWongControllerDetailsViewModel>() {

    @ViewById(R.id.associated_device_cell)
    protected lateinit var associatedDeviceCell: CustomCellView

    @ViewById(R.id.behaviors_cell)
    protected lateinit var behaviorsCell: CustomCellView

    @ViewById(R.id.ms_mode_cell)
    protected lateinit var msModeCell: CustomCellView

    @ViewById(R.id.als_mode_cell)
    protected lateinit var alsModeCell: CustomCellView

    @ViewById(R.id.motion_level_cell)
    protected lateinit var motionLevelCell: CustomCellView

    @ViewById(R.id.time_delay_1_cell)
    protected lateinit var timeDelay1Cell: CustomCellView

    @ViewById(R.id.dim_level_cell)
    protected lateinit var dimLevelCell: CustomCellView

    @ViewById(R.id.time_delay_2_cell)
    protected lateinit var timeDelay2Cell: CustomCellView

    @ViewById(R.id.sensitivity_cell)
    protected lateinit var sensitivityCell: CustomCellView

    @ViewById(R.id.photocell_cell)
    protected lateinit var photocellCell: CustomCellView

    @ViewById(R.id.als_closed_loop_cell)
    protected lateinit var alsClosedLoopSettingsCell: CustomCellView

    /**
     * False from the start of a read until a finished read finds the device reachable. It gates
     * only the behaviors, MS mode and ALS mode cells.
     */
    private var isReadingOk: Boolean = false

    /**
     * The picture source already observed by this screen, so a later read does not observe it again.
     */
    private var observedPictureSource: Any? = null

    @UiThread
    override fun onConfigurationReadStarted() {
        userMessage.showReadingValuesSpinner()
        isReadingOk = false
        // The clone menu stays blocked until a read completes with the device reachable.
        blockCloneMenu = true
    }

    @UiThread
    override fun onConfigurationReadFinished() {
        // Re-runs initialize with the current locator before init reads viewModel.item to fill the
        // cells.
        viewModel.initialize(viewModel.locator)
        // Repeated reads reuse the same picture source, so without this check each read would add
        // another observer and set the header image more than once per update.
        if (observedPictureSource !== viewModel.userUpdatedPicture) {
            viewModel.userUpdatedPicture.observe(this, Observer { url -> settingsHeader?.setItemImage(url) })
            observedPictureSource = viewModel.userUpdatedPicture
        }
        // init runs before isReadingOk is updated, so its own enable check sees the previous flag;
        // the call at the end of this method repeats the check with the new value.
        init()
        if (viewModel.isReachable) {
            userMessage.dismiss()
            isReadingOk = true
            // This must come after init, because init always sets blockCloneMenu to true; when the
            // device is unreachable it stays blocked.
            blockCloneMenu = false
            invalidateOptionsMenu()
        } else {
            userMessage.showReadingFailMessage()
            isReadingOk = false
        }
        checkEnableDisableElements()
    }

    override fun init() {
        viewModel.readAssociationAndBehaviors = true

        configureHeader(settingsHeader)

        associatedDeviceCell.setValue(viewModel.getAssociatedDeviceText(this))
        val controllerConfiguration = viewModel.item.controllerConfiguration
        behaviorsCell.setValue(getBehaviorsCellText())
        // An unreachable device shows NON_READ_VALUE instead of decoding the stored mode code.
        msModeCell.setValue(if (viewModel.isReachable) MotionSensorMode.fromCode(controllerConfiguration.motionOperationMode).mode else NON_READ_VALUE)
        alsModeCell.setValue(if (viewModel.isReachable) ALSMode.fromCode(controllerConfiguration.alsMode).mode else NON_READ_VALUE)

        // The default is overwritten by both branches. Multi-association hardware takes the
        // FIRST_EVENT controlled item's primaryActionValue, or MAX_DIM_VALUE when there is none,
        // and normalizes a negative initialDimming to MAX_DIM_VALUE. Other hardware treats
        // initialDimming 0 as unset, so 0 displays as the MAX_DIM_VALUE percentage.
        motionLevelFrom0to255 = McWongControllerDetailsViewModel.MOTION_LEVEL_DEFAULT
        if (viewModel.item.hardwareDescriptor.supportsMultiAssociation()) {
            val controlledAction = viewModel.item.getControlledItem(viewModel.FIRST_EVENT)
            motionLevelFrom0to255 = controlledAction?.primaryActionValue ?: viewModel.MAX_DIM_VALUE.toInt()
            if (controllerConfiguration.initialDimming < 0) {
                controllerConfiguration.initialDimming = viewModel.MAX_DIM_VALUE.toInt()
            }
        } else {
            motionLevelFrom0to255 = if (controllerConfiguration.initialDimming != 0) controllerConfiguration.initialDimming else viewModel.MAX_DIM_VALUE.toInt()
        }
        motionLevelCell.setValue(ConversionUtils.convertValueFrom0to255toPercentageString(this, motionLevelFrom0to255))

        // Mirrors the motion level using SECOND_EVENT and finalDimming, with HALF_MAX_DIM_VALUE as
        // the fallback. For example, finalDimming 0 on single-association hardware shows the
        // HALF_MAX_DIM_VALUE percentage.
        dimLevelFrom0to255 = McWongControllerDetailsViewModel.DIM_LEVEL_DEFAULT
        if (viewModel.item.hardwareDescriptor.supportsMultiAssociation()) {
            val controlledAction = viewModel.item.getControlledItem(viewModel.SECOND_EVENT)
            dimLevelFrom0to255 = controlledAction?.primaryActionValue ?: viewModel.HALF_MAX_DIM_VALUE.toInt()
            if (controllerConfiguration.finalDimming < 0) {
                controllerConfiguration.finalDimming = viewModel.HALF_MAX_DIM_VALUE.toInt()
            }
        } else {
            dimLevelFrom0to255 = if (controllerConfiguration.finalDimming != 0) controllerConfiguration.finalDimming else viewModel.HALF_MAX_DIM_VALUE.toInt()
        }
        dimLevelCell.setValue(ConversionUtils.convertValueFrom0to255toPercentageString(this, dimLevelFrom0to255))

        // initialDelay is split by the view model into hours, minutes and seconds. A delay of 0
        // counts as unset: hours and seconds stay as computed and only the minutes take
        // TIME_DELAY1_MINUTES_DEFAULT.
        hourDelay1 = viewModel.getHours(controllerConfiguration.initialDelay)
        minuteDelay1 = viewModel.getMinutes(controllerConfiguration.initialDelay)
        secondsDelay1 = viewModel.getSeconds(controllerConfiguration.initialDelay)
        if (controllerConfiguration.initialDelay == 0) {
            minuteDelay1 = McWongControllerDetailsViewModel.TIME_DELAY1_MINUTES_DEFAULT
        }
        timeDelay1Cell.setValue(getTimeFormatted(hourDelay1, minuteDelay1, secondsDelay1))

        // Same rule for finalDelay: 0 keeps the computed hours and seconds and uses
        // TIME_DELAY2_MINUTES_DEFAULT for the minutes.
        hourDelay2 = viewModel.getHours(controllerConfiguration.finalDelay)
        minuteDelay2 = viewModel.getMinutes(controllerConfiguration.finalDelay)
        secondsDelay2 = viewModel.getSeconds(controllerConfiguration.finalDelay)
        if (controllerConfiguration.finalDelay == 0) {
            minuteDelay2 = McWongControllerDetailsViewModel.TIME_DELAY2_MINUTES_DEFAULT
        }
        timeDelay2Cell.setValue(getTimeFormatted(hourDelay2, minuteDelay2, secondsDelay2))

        // 0 means unset and becomes SENSITIVITY_DEFAULT. Codes 1, 2 and 3 map to low, medium and
        // high, and any other code is also shown as high.
        sensitivitySelected = if (controllerConfiguration.sensitivity == 0) McWongControllerDetailsViewModel.SENSITIVITY_DEFAULT else controllerConfiguration.sensitivity
        when (sensitivitySelected) {
            1 -> sensitivityCell.setValue(resources.getString(R.string.sensitivity_low))
            2 -> sensitivityCell.setValue(resources.getString(R.string.sensitivity_medium))
            3 -> sensitivityCell.setValue(resources.getString(R.string.sensitivity_high))
            else -> sensitivityCell.setValue(resources.getString(R.string.sensitivity_high))
        }

        photocellLevelFrom0to255 = controllerConfiguration.photocell
        // A photocell value of 0 leaves the cell empty rather than showing a percentage.
        photocellCell.setValue(if (photocellLevelFrom0to255 == 0) "" else ConversionUtils.convertValueFrom0to255toPercentageString(this, photocellLevelFrom0to255))

        // The closed-loop value is shown raw with an "L" suffix and not converted to a percentage;
        // for example, alsValue 120 shows "120L". An unreachable device shows
        // CLOSED_LOOP_SETTINGS_DEFAULT.
        alsLuxLevelFrom0to255 = if (!viewModel.isReachable) McWongControllerDetailsViewModel.CLOSED_LOOP_SETTINGS_DEFAULT else controllerConfiguration.alsValue
        alsClosedLoopSettingsCell.setValue(alsLuxLevelFrom0to255.toString() + "L")

        checkEnableDisableElements()

        blockCloneMenu = true
        invalidateOptionsMenu()
        // The unlink option is offered only on multi-association hardware.
        showUnlink = viewModel.item.hardwareDescriptor.supportsMultiAssociation()
    }

    @UiThread
    protected open fun checkEnableDisableElements() {
        // The association cell needs only editing permission. Behaviors, MS mode and ALS mode also
        // need an operable item and a successful read. The level, delay, sensitivity, photocell
        // and closed-loop cells need permission and an operable item, but not a successful read.
        val selectedDevice = viewModel.item.operableItem
        val areOtherOptionsEnabled = selectedDevice != null
        val isAdmin = permissionsManager.isControllerEditingAvailable

        associatedDeviceCell.isEnabled = isAdmin
        behaviorsCell.isEnabled = isAdmin && areOtherOptionsEnabled && isReadingOk
        msModeCell.isEnabled = isAdmin && areOtherOptionsEnabled && isReadingOk
        alsModeCell.isEnabled = isAdmin && areOtherOptionsEnabled && isReadingOk
        motionLevelCell.isEnabled = isAdmin && areOtherOptionsEnabled
        timeDelay1Cell.isEnabled = isAdmin && areOtherOptionsEnabled
        dimLevelCell.isEnabled = isAdmin && areOtherOptionsEnabled
        timeDelay2Cell.isEnabled = isAdmin && areOtherOptionsEnabled
        sensitivityCell.isEnabled = isAdmin && areOtherOptionsEnabled
        photocellCell.isEnabled = isAdmin && areOtherOptionsEnabled
        alsClosedLoopSettingsCell.isEnabled = isAdmin && areOtherOptionsEnabled
    }

    override fun saveChanges() {
        viewModel.saveChanges()
    }

    /**
     * Handles the result for request code 980 and ignores any code other than RESULT_OK. A
     * non-null locator leads to associateALS after the association is applied; a null locator
     * removes all associations through the view model. Enabling is re-checked right after the
     * association result is handled.
     */
    @OnActivityResult(980)
    protected fun onResult(resultCode: Int, @OnActivityResult.Extra locator: ItemLocator?) {
        if (resultCode == Activity.RESULT_OK) {
            handleAssociationResult(locator, associatedDeviceCell)
            checkEnableDisableElements()
            if (null != locator) {
                associateALS()
            } else {
                viewModel.disassociateAll()
            }
        }
    }

    /**
     * Always null for this screen.
     */
    override val associationComponent: AssociationComponent? get() {
        return null
    }

    /**
     * Each branch stores the raw 0–255 value, displays the event's percentage with "%" and sends
     * the raw value. The closed-loop branch displays the raw value with "L", matching init. Config
     * types not listed are ignored.
     */
    fun onEvent(levelConfiguredEvent: LevelConfiguredEvent) {
        when (levelConfiguredEvent.configType) {
            LevelConfigActivity.ConfigType.MC_WONG_MOTION_LEVEL -> {
                motionLevelFrom0to255 = levelConfiguredEvent.valueFrom0to255
                motionLevelCell.setValue(levelConfiguredEvent.valuePercentage.toString() + "%")
                viewModel.saveMotionLevel(motionLevelFrom0to255, EmptyAckMessageResponse())
            }
            LevelConfigActivity.ConfigType.MC_WONG_DIM_LEVEL -> {
                dimLevelFrom0to255 = levelConfiguredEvent.valueFrom0to255
                dimLevelCell.setValue(levelConfiguredEvent.valuePercentage.toString() + "%")
                viewModel.saveDimLevel(dimLevelFrom0to255, EmptyAckMessageResponse())
            }
            LevelConfigActivity.ConfigType.PHOTOCELL_SENSITIVITY -> {
                photocellLevelFrom0to255 = levelConfiguredEvent.valueFrom0to255
                photocellCell.setValue(levelConfiguredEvent.valuePercentage.toString() + "%")
                viewModel.savePhotocellValue(photocellLevelFrom0to255, EmptyAckMessageResponse())
            }
            LevelConfigActivity.ConfigType.ALS_CLOSED_LOOP -> {
                alsLuxLevelFrom0to255 = levelConfiguredEvent.valueFrom0to255
                alsClosedLoopSettingsCell.setValue(alsLuxLevelFrom0to255.toString() + "L")
                viewModel.saveAlsClosedLoop(alsLuxLevelFrom0to255, EmptyAckMessageResponse())
            }
            else -> {
            }
        }
    }

    /**
     * Only TIME_DELAY_1 and TIME_DELAY_2 are handled; the fields are updated before the cell is
     * formatted and the value is saved.
     */
    fun onEvent(configuredEvent: TimeDelayConfiguredEvent) {
        if (TimeDelayConfigActivity.ConfigType.TIME_DELAY_1 == configuredEvent.configType) {
            hourDelay1 = configuredEvent.hour
            minuteDelay1 = configuredEvent.minute
            secondsDelay1 = configuredEvent.second
            timeDelay1Cell.setValue(getTimeFormatted(hourDelay1, minuteDelay1, secondsDelay1))
            viewModel.saveTime1Value(hourDelay1, minuteDelay1, secondsDelay1, EmptyAckMessageResponse())
        } else if (TimeDelayConfigActivity.ConfigType.TIME_DELAY_2 == configuredEvent.configType) {
            hourDelay2 = configuredEvent.hour
            minuteDelay2 = configuredEvent.minute
            secondsDelay2 = configuredEvent.second
            timeDelay2Cell.setValue(getTimeFormatted(hourDelay2, minuteDelay2, secondsDelay2))
            viewModel.saveTime2Value(hourDelay2, minuteDelay2, secondsDelay2, EmptyAckMessageResponse())
        }
    }

    /**
     * Unlike init, a code outside 1–3 leaves the cell text unchanged, but the value is still
     * stored and sent.
     */
    fun onEvent(configuredEvent: SensitivityConfiguredEvent) {
        sensitivitySelected = configuredEvent.value
        when (sensitivitySelected) {
            1 -> sensitivityCell.setValue(resources.getString(R.string.sensitivity_low))
            2 -> sensitivityCell.setValue(resources.getString(R.string.sensitivity_medium))
            3 -> sensitivityCell.setValue(resources.getString(R.string.sensitivity_high))
        }
        viewModel.saveSensitivity(sensitivitySelected, EmptyAckMessageResponse())
    }

    /**
     * Both settings are sent over BLE first and then mirrored into the local configuration, so the
     * cell and a later init reflect the change without a new read.
     */
    fun onEvent(modeChangedEvent: MSModeALSModeChangedEvent) {
        val controllerConfiguration = viewModel.item.controllerConfiguration

        when (modeChangedEvent.modeChanged) {
            MSModeALSModeChangedEvent.ModeChanged.MS_MODE -> {
                // An MS mode change sends both the sensor mode and the occupancy mode. It then
                // stores msMode.ordinal as the motion mode code, which MotionSensorMode.fromCode
                // decodes for display, and stores the occupancy mode's code.
                viewModel.saveSensorModeBLE(viewModel.aviId, modeChangedEvent.msMode, EmptyAckMessageResponse())
                viewModel.saveSensorOccupancyModeBLE(viewModel.aviId, modeChangedEvent.occupancyMode, EmptyAckMessageResponse())
                controllerConfiguration.motionOperationMode = modeChangedEvent.msMode.ordinal
                msModeCell.setValue(if (viewModel.isReachable) MotionSensorMode.fromCode(controllerConfiguration.motionOperationMode).mode else NON_READ_VALUE)
                controllerConfiguration.occupancyMode = modeChangedEvent.occupancyMode.code
            }
            MSModeALSModeChangedEvent.ModeChanged.ALS_MODE -> {
                // The ALS mode's ordinal is stored as its code and decoded with ALSMode.fromCode,
                // so the cell falls back to NON_READ_VALUE only when the device is unreachable.
                viewModel.saveALSModeModeBLE(viewModel.aviId, modeChangedEvent.alsMode, EmptyAckMessageResponse())
                controllerConfiguration.alsMode = modeChangedEvent.alsMode.ordinal
                alsModeCell.setValue(if (viewModel.isReachable) ALSMode.fromCode(controllerConfiguration.alsMode).mode else NON_READ_VALUE)
            }
            else -> {
            }
        }
    }

    /**
     * A connection change only logs the state and re-evaluates which cells are enabled; no values
     * are re-read.
     */
    override fun onEvent(connectionEvent: ConnectionEvent) {
        AviOnLogger.i(TAG, "ConnectionEvent received, state: ${connectionEvent.isConnected}")
        checkEnableDisableElements()
    }

    companion object {
        private val TAG = McWongControllerDetailsActivity::class.java.simpleName
    }


    /**
     * Shows the reading spinner directly and asks the view model to read the configuration again.
     */
    fun onEvent(messageRetryEvent: UserMessageRetryEvent) {
        userMessage.showReadingValuesSpinner()
        viewModel.readControllerConfiguration()
    }

    /**
     * The view model instance comes from the generated McWongControllerDetailsViewModel_ factory,
     * bound to this activity.
     */
    override fun createViewModel(): McWongControllerDetailsViewModel = McWongControllerDetailsViewModel_.getInstance_(this)
}
