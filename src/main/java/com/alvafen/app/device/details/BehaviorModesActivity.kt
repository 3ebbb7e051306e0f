/*
 * Lets the user pick an ALS mode, a motion sensor mode and occupancy options, either for the start
 * or end of a stored behavior or as a standalone choice of only the MS or only the ALS mode. The
 * extras decide which case applies. In the standalone case a blank Behavior(0) is used and the
 * choice is posted as MSModeALSModeChangedEvent on save. Otherwise the behavior is taken from the
 * session's dirty copy of locations, and the cells are seeded from its start or end fields. On
 * back or home, processModes writes the checked cells back into that behavior and posts
 * BehaviorChangedEvent. Click handlers keep each group of cells to one choice and set
 * behaviorChanged, which enableSave turns into edit mode for the save/cancel helper.
 */
package com.alvafen.app.device.details

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.common.SaveCancelHelper
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.BehaviorChangedEvent
import com.alvafen.bus.ConnectionEvent
import com.alvafen.bus.MSModeALSModeChangedEvent
import com.alvafen.domain.ALSMSOpMode
import com.alvafen.domain.ALSMode
import com.alvafen.domain.Behavior
import com.alvafen.domain.Controller
import com.alvafen.domain.IdLocator
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.MotionSensorMode
import com.alvafen.domain.OccupancyMode
import com.google.common.collect.Sets
import org.androidannotations.annotations.AfterExtras
import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.activity_behavior_modes)
open class BehaviorModesActivity : AuthorizedAviOnActivity(), SaveCancelHelper.SaveCancelInterface {

    @Bean
    protected lateinit var saveCancelHelper: SaveCancelHelper
    @Extra
    protected var msMode = MotionSensorMode.NOT_SET
    @Extra
    protected var occupancyMode = OccupancyMode.NOT_SET
    @Extra
    protected var alsMode = ALSMode.NOT_SET
    @Extra
    protected var isStartMode = true
    @Extra
    protected var isALSModeOnly = false
    @Extra
    protected var isMSModeOnly = false
    @Extra
    protected lateinit var behaviorId: IdLocator
    @Extra
    protected lateinit var controllerLocator: ItemLocator
    @Extra
    protected var isNewBehavior = true
    @ViewById(R.id.motion_mode_container)
    protected lateinit var motionModeContainer: View
    @ViewById(R.id.als_mode_container)
    protected lateinit var alsModeContainer: View
    @ViewById(R.id.als_mode_title)
    protected lateinit var alsModeTitle: CustomCellView
    @ViewById(R.id.motion_mode_title)
    protected lateinit var motionModeTitle: CustomCellView

    /**
     * The behavior that processModes writes into; in the standalone cases it is a blank
     * Behavior(0), so those writes go nowhere shared.
     */
    private lateinit var behavior: Behavior
    /**
     * Set by any cell click, or on entry for a new behavior; it is sent in BehaviorChangedEvent
     * and cleared once that event is posted.
     */
    private var behaviorChanged = false

    /**
     * Read by onCreate for the action bar, so it must already be set by afterExtras when onCreate
     * runs.
     */
    private var modeTitle: String = ""

    companion object {
        private val TAG = BehaviorModesActivity::class.java.simpleName
    }

    @AfterExtras
    fun afterExtras() {
        modeTitle = if (isStartMode) {
            getString(R.string.start_modes)
        } else {
            getString(R.string.end_modes)
        }
        // The standalone flags take priority over isStartMode: the start/end title chosen above is
        // replaced by the MS or ALS title.
        if (isMSModeOnly || isALSModeOnly) {
            behavior = Behavior(0)
            modeTitle = if (isMSModeOnly) {
                getString(R.string.motion_sensor_mode)
            } else {
                getString(R.string.als_mode)
            }
        } else {
            // The locator is expected to resolve to a Controller; the cast throws if it does not.
            val controller = session.dirtyLocationsCopy.findItem(controllerLocator) as Controller
            behavior = controller.findBehavior(behaviorId)
        }

    }

    @AfterInject
    protected fun afterInject() {
        // The activity is passed as both arguments, and save is the button label; canSave,
        // onSaveSelected and onCancelSelected are the callbacks it uses.
        saveCancelHelper.init(this, this, resources.getString(R.string.save))
    }

    @AfterViews
    fun afterViews() {
        init()
    }

    private fun backToHome() {
        processModes()
        finish()
    }

    private fun enableSave() {
        // Only the standalone cases switch into edit mode; when editing a stored behavior, changes
        // are kept through processModes on back or home, not through the save button.
        if (behaviorChanged) {
            if (isMSModeOnly || isALSModeOnly) {
                setEditingMode()
            }
        }
    }

    private fun getALSMode(): ALSMode {
        // OFF is the fallback, so a checked disable cell and no checked cell both give OFF.
        var mode = ALSMode.OFF
        if ((findViewById<View>(R.id.open_loop_mode) as CustomCellView).isChecked) {
            mode = ALSMode.OPEN_LOOP
        } else if ((findViewById<View>(R.id.closed_loop_mode) as CustomCellView).isChecked) {
            mode = ALSMode.CLOSED_LOOP
        }
        return mode
    }

    private fun getMSMode(): MotionSensorMode {
        // OCCUPANCY is the fallback when neither vacancy nor disabled is checked, because the
        // occupancy cells stand in for the third motion choice rather than having a motion cell of
        // their own.
        var mode = MotionSensorMode.OCCUPANCY
        if ((findViewById<View>(R.id.vacancy_motion_mode) as CustomCellView).isChecked) {
            mode = MotionSensorMode.VACANCY
        } else if ((findViewById<View>(R.id.disabled_motion_mode) as CustomCellView).isChecked) {
            mode = MotionSensorMode.DISABLED_ON
        }

        return mode
    }

    /**
     * Gives one entry for each checked occupancy cell, and an empty set when none is checked; the
     * click handler leaves at most one checked, but initMode can check several.
     */
    private fun getOccupancyModeList(): MutableSet<OccupancyMode> {
        val modes = Sets.newHashSet<OccupancyMode>()
        if ((findViewById<View>(R.id.standard_occupancy_motion_mode) as CustomCellView).isChecked) {
            modes.add(OccupancyMode.FULL_DIM_RANGE_FIX_DIM)
        }
        if ((findViewById<View>(R.id.day_to_night_occupancy_motion_mode) as CustomCellView).isChecked) {
            modes.add(OccupancyMode.DAY_TO_NIGHT_NIGHT_TO_DAY)
        }
        if ((findViewById<View>(R.id.emergency_night_occupancy_motion_mode) as CustomCellView).isChecked) {
            modes.add(OccupancyMode.EMERGENCY_NIGHT)
        }
        if ((findViewById<View>(R.id.last_dimming_occupancy_motion_mode) as CustomCellView).isChecked) {
            modes.add(OccupancyMode.LAST_DIMMING_ON)
        }
        if ((findViewById<View>(R.id.endless_occupancy_motion_mode) as CustomCellView).isChecked) {
            modes.add(OccupancyMode.TD2_ENDLESS)
        }
        return modes
    }

    /**
     * Each group is cleared before one cell is checked, so earlier state never lingers. A mode
     * with no matching branch, such as NOT_SET, leaves its whole group unchecked. For OCCUPANCY no
     * motion cell is checked, only the occupancy cells from the given set.
     */
    private fun initMode(msMode: MotionSensorMode, alsMode: ALSMode, occupancyMode: Set<OccupancyMode>) {
        uncheckALSModeCells()
        when (alsMode) {
            ALSMode.CLOSED_LOOP -> (findViewById<View>(R.id.closed_loop_mode) as CustomCellView).isChecked = true
            ALSMode.OPEN_LOOP -> (findViewById<View>(R.id.open_loop_mode) as CustomCellView).isChecked = true
            ALSMode.OFF -> (findViewById<View>(R.id.disable_als_mode) as CustomCellView).isChecked = true
            else -> {}
        }
        uncheckMSModeCells()
        when (msMode) {
            MotionSensorMode.VACANCY -> (findViewById<View>(R.id.vacancy_motion_mode) as CustomCellView).isChecked = true
            MotionSensorMode.OCCUPANCY -> setupOccupancyMode(occupancyMode)
            MotionSensorMode.DISABLED_ON -> (findViewById<View>(R.id.disabled_motion_mode) as CustomCellView).isChecked = true
            else -> {}
        }
    }

    /**
     * The operation mode comes only from the two disable cells. Example: motion disabled and ALS
     * on open loop gives ALS; vacancy with ALS disabled gives MS. The ALS, MS and occupancy values
     * are then stored in the start or end fields, picked by isStartMode.
     */
    private fun processModes() {
        // Both disabled or both enabled map to ALS_MS; otherwise the mode that stays enabled is used
        if (isStartMode) {
            if ((findViewById<View>(R.id.disabled_motion_mode) as CustomCellView).isChecked &&
                    (findViewById<View>(R.id.disable_als_mode) as CustomCellView).isChecked) {
                behavior.startOperationMode = ALSMSOpMode.ALS_MS
            } else if (!(findViewById<View>(R.id.disabled_motion_mode) as CustomCellView).isChecked &&
                    !(findViewById<View>(R.id.disable_als_mode) as CustomCellView).isChecked) {
                behavior.startOperationMode = ALSMSOpMode.ALS_MS
            } else {
                behavior.startOperationMode = if ((findViewById<View>(R.id.disabled_motion_mode)
                                as CustomCellView).isChecked) ALSMSOpMode.ALS else ALSMSOpMode.MS
            }
            behavior.startALSMode = getALSMode()
            behavior.startMSMode = getMSMode()
            behavior.startOccupancyMode = getOccupancyModeList()
        } else {
            if ((findViewById<View>(R.id.disabled_motion_mode) as CustomCellView).isChecked &&
                    (findViewById<View>(R.id.disable_als_mode) as CustomCellView).isChecked) {
                behavior.endOperationMode = ALSMSOpMode.ALS_MS
            } else if (!(findViewById<View>(R.id.disabled_motion_mode) as CustomCellView).isChecked &&
                    !(findViewById<View>(R.id.disable_als_mode) as CustomCellView).isChecked) {
                behavior.endOperationMode = ALSMSOpMode.ALS_MS
            } else {
                behavior.endOperationMode = if ((findViewById<View>(R.id.disabled_motion_mode)
                                as CustomCellView).isChecked) ALSMSOpMode.ALS else ALSMSOpMode.MS
            }
            behavior.endALSMode = getALSMode()
            behavior.endMSMode = getMSMode()
            behavior.endOccupancyMode = getOccupancyModeList()
        }
        // The event carries whether anything changed and whether the start (MODE_FROM) or end
        // (MODE_TO) modes were edited; the flag is then reset so a second call does not report the
        // same change again.
        eventManager.post(BehaviorChangedEvent(behaviorChanged,
                if (isStartMode)
                    BehaviorChangedEvent.BehaviorAttributeChanged.MODE_FROM
                else
                    BehaviorChangedEvent.BehaviorAttributeChanged.MODE_TO))
        behaviorChanged = false
    }

    private fun setEditingMode() {
        // Guards against enabling edit mode again when it is already on.
        if (!saveCancelHelper.isInEditMode) {
            saveCancelHelper.enableEditMode()
        }
    }

    /**
     * Checks a cell for each known value in the set without clearing the others, so several
     * occupancy cells can end up checked; unknown values are skipped.
     */
    private fun setupOccupancyMode(occupancyModes: Set<OccupancyMode>) {
        occupancyModes.forEach {
            when (it) {
                OccupancyMode.DAY_TO_NIGHT_NIGHT_TO_DAY -> (findViewById<View>(R.id.day_to_night_occupancy_motion_mode) as CustomCellView).isChecked = true
                OccupancyMode.EMERGENCY_NIGHT -> (findViewById<View>(R.id.emergency_night_occupancy_motion_mode) as CustomCellView).isChecked = true
                OccupancyMode.LAST_DIMMING_ON -> (findViewById<View>(R.id.last_dimming_occupancy_motion_mode) as CustomCellView).isChecked = true
                OccupancyMode.TD2_ENDLESS -> (findViewById<View>(R.id.endless_occupancy_motion_mode) as CustomCellView).isChecked = true
                OccupancyMode.FULL_DIM_RANGE_FIX_DIM -> (findViewById<View>(R.id.standard_occupancy_motion_mode) as CustomCellView).isChecked = true
                else -> {}
            }
        }
    }

    private fun uncheckALSModeCells() {
        (findViewById<View>(R.id.closed_loop_mode) as CustomCellView).isChecked = false
        (findViewById<View>(R.id.open_loop_mode) as CustomCellView).isChecked = false
        (findViewById<View>(R.id.disable_als_mode) as CustomCellView).isChecked = false
    }

    private fun uncheckMSModeCells() {
        (findViewById<View>(R.id.vacancy_motion_mode) as CustomCellView).isChecked = false
        (findViewById<View>(R.id.disabled_motion_mode) as CustomCellView).isChecked = false
        // Occupancy cells belong to the motion group, so clearing motion cells clears them too.
        uncheckOccupancyCells()
    }

    private fun uncheckOccupancyCells() {
        (findViewById<View>(R.id.day_to_night_occupancy_motion_mode) as CustomCellView).isChecked = false
        (findViewById<View>(R.id.emergency_night_occupancy_motion_mode) as CustomCellView).isChecked = false
        (findViewById<View>(R.id.endless_occupancy_motion_mode) as CustomCellView).isChecked = false
        (findViewById<View>(R.id.last_dimming_occupancy_motion_mode) as CustomCellView).isChecked = false
        (findViewById<View>(R.id.standard_occupancy_motion_mode) as CustomCellView).isChecked = false
    }

    override fun canSave(): Boolean {
        return saveCancelHelper.isInEditMode
    }

    @UiThread
    protected open fun checkEnableDisableElements() {
        // Runs on the UI thread, and runs again whenever a ConnectionEvent arrives.
        permissionsManager.run {
            isControllerEditingAvailable()
        }
    }

    protected fun init() {
        checkEnableDisableElements()

        // Each standalone case hides the title of its own section and the whole container of the
        // other section. The single extra value is wrapped as a one-element set for initMode.
        if (isMSModeOnly) {
            motionModeTitle.visibility = View.GONE
            alsModeContainer.visibility = View.GONE
            initMode(msMode, alsMode, Sets.newHashSet(occupancyMode))
        } else if (isALSModeOnly) {
            alsModeTitle.visibility = View.GONE
            motionModeContainer.visibility = View.GONE
            initMode(msMode, alsMode, Sets.newHashSet(occupancyMode))
        } else {
            // Looks up the behavior again, the same way afterExtras does, then seeds the cells
            // from its start or end fields.
            val controller = session.dirtyLocationsCopy.findItem(controllerLocator) as Controller
            val behavior = controller.findBehavior(behaviorId)
            val msModeValue = if (isStartMode) behavior.startMSMode else behavior.endMSMode
            val alsModeValue = if (isStartMode) behavior.startALSMode else behavior.endALSMode
            val occupancyModeValue = if (isStartMode) behavior.startOccupancyMode else behavior.endOccupancyMode
            initMode(msModeValue, alsModeValue, occupancyModeValue)
            // A new behavior counts as changed even with no clicks, so leaving the screen still
            // reports a change.
            if (isNewBehavior) {
                behaviorChanged = true
            }
        }
    }

    @Click(R.id.open_loop_mode, R.id.closed_loop_mode, R.id.disable_als_mode)
    fun onALSModeCellCheckedChanged(v: View) {
        (v as CustomCellView).let {
            // When checkboxStatus is false, every ALS cell is cleared first. The clicked cell is
            // then checked in every case, so a click never leaves it unchecked.
            if (!it.checkboxStatus) {
                (findViewById<View>(R.id.open_loop_mode) as CustomCellView).isChecked = false
                (findViewById<View>(R.id.closed_loop_mode) as CustomCellView).isChecked = false
                (findViewById<View>(R.id.disable_als_mode) as CustomCellView).isChecked = false
            }
            it.isChecked = true
            behaviorChanged = true
            // Each click marks the behavior as changed and, in the standalone cases, turns on edit
            // mode.
            enableSave()
        }
    }

    override fun onBackPressed() {
        // Writes the modes and posts the event before the activity finishes, so listeners see
        // them.
        processModes()
        super.onBackPressed()
    }

    override fun onCancelSelected() {
        // Finishes without processModes, so the checked cells are neither written nor posted.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActionBarTitle(modeTitle)
    }

    override fun onEvent(event: ConnectionEvent) {
        AviOnLogger.i(TAG, "ConnectionEvent received, state: ${event.isConnected}")
        // Logs the connection state, then re-runs the element check.
        checkEnableDisableElements()
    }

    @Click(R.id.disabled_motion_mode, R.id.vacancy_motion_mode)
    fun onMotionSensorModeCellCheckedChanged(v: View) {
        (v as CustomCellView).let {
            // Motion and occupancy cells form one exclusive choice, so a reset here also clears
            // the occupancy cells.
            if (!it.checkboxStatus) {
                (findViewById<View>(R.id.disabled_motion_mode) as CustomCellView).isChecked = false
                (findViewById<View>(R.id.vacancy_motion_mode) as CustomCellView).isChecked = false
                uncheckOccupancyCells()
            }
            it.isChecked = true
            behaviorChanged = true
            enableSave()
        }
    }

    @Click(R.id.standard_occupancy_motion_mode, R.id.day_to_night_occupancy_motion_mode,
            R.id.emergency_night_occupancy_motion_mode, R.id.last_dimming_occupancy_motion_mode,
            R.id.endless_occupancy_motion_mode)
    fun onMultipleOccupancyCellCheckedChanged(v: View) {
        (v as CustomCellView).let {
            // checkboxStatus is read before the occupancy cells are cleared, so the status seen is
            // the one from the moment of the click.
            val checkedStatus = it.checkboxStatus
            // Only one occupancy cell stays checked after a click, because all of them are cleared
            // before the clicked one is checked.
            uncheckOccupancyCells()
            // When checkboxStatus is false, vacancy and disabled are cleared too, so occupancy
            // becomes the motion choice that getMSMode falls back to.
            if (!checkedStatus) {
                (findViewById<View>(R.id.disabled_motion_mode) as CustomCellView).isChecked = false
                (findViewById<View>(R.id.vacancy_motion_mode) as CustomCellView).isChecked = false
            }
            it.isChecked = true
            behaviorChanged = true
            enableSave()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result = true
        when (item.itemId) {
            // The home arrow behaves like back: modes are processed before finishing.
            android.R.id.home -> backToHome()
            // Every handled item returns true; anything else goes to the superclass.
            R.id.menu_save -> onSaveSelected()
            else -> result = super.onOptionsItemSelected(item)
        }
        return result
    }

    override fun onSaveSelected() {

        // When OCCUPANCY is chosen, first() needs at least one checked occupancy cell, and an
        // empty set throws. In the stored-behavior case nothing is posted, and the activity
        // finishes without calling processModes.
        if (isMSModeOnly) {
            eventManager.post(MSModeALSModeChangedEvent(msMode = getMSMode(),
                    occupancyMode = if (MotionSensorMode.OCCUPANCY == getMSMode())
                        getOccupancyModeList().first() else OccupancyMode.NOT_SET))
        } else if (isALSModeOnly) {
            // The ALS event names ALS_MODE as the changed field and carries only the ALS value.
            eventManager.post(MSModeALSModeChangedEvent(MSModeALSModeChangedEvent.ModeChanged.ALS_MODE,
                    alsMode = getALSMode()))
        }
        finish()
    }
}
