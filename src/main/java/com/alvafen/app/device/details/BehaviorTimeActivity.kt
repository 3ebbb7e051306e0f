/*
 * Screen for editing either the start time or the end time of one controller behavior with a
 * week-day and time wheel. The isFromTime extra decides which side is read into the wheel and
 * written back. onCreate loads the behavior from the session's dirty copy of locations, init fills
 * the wheel from it, and the wheel listener records changes. Leaving through back or the home
 * button writes the wheel values into the behavior and posts a BehaviorChangedEvent that says
 * whether anything changed.
 */
package com.alvafen.app.device.details

import android.os.Bundle
import android.view.MenuItem
import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.BehaviorChangedEvent
import com.alvafen.bus.ConnectionEvent
import com.alvafen.domain.Behavior
import com.alvafen.domain.Controller
import com.alvafen.domain.IdLocator
import com.alvafen.domain.ItemLocator
import datewheel.SingleDateAndTimePicker
import org.androidannotations.annotations.AfterExtras
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.activity_behavior_time)
open class BehaviorTimeActivity : AuthorizedAviOnActivity() {

    companion object {
        private val TAG = BehaviorTimeActivity::class.java.simpleName
    }

    @ViewById(R.id.wheel_header_cell)
    protected lateinit var wheelHeaderCell: CustomCellView
    @ViewById(R.id.single_day_picker)
    protected lateinit var wheelPicker: SingleDateAndTimePicker
    @Extra
    protected lateinit var controllerLocator: ItemLocator
    @Extra
    protected var isFromTime: Boolean = true
    @Extra
    protected var isNewBehavior: Boolean = true
    @Extra
    protected lateinit var behaviorId: IdLocator
    @Bean
    lateinit var viewModel: BehaviorViewModel

    /**
     * Chosen in afterExtras from isFromTime, and empty until then.
     */
    private var timeTitle: String = ""
    private var timeCellText: String = ""
    /**
     * Assigned in onCreate only when the session has a dirty copy; processTimes writes into this
     * instance, so it must be set before back or home is used.
     */
    private lateinit var behavior: Behavior
    /**
     * True once the wheel has changed or the behavior is new, and reset after each posted event so
     * that a second exit reports no change.
     */
    private var behaviorChanged: Boolean = false


    private fun backToHome() {
        processTimes()
        finish()
    }

    private fun processTimes(){

        // The wheel's week and hour-minute go into either the start fields or the end fields,
        // never both.
        if (isFromTime) {
            behavior.startWeek = wheelPicker.currentWeek
            behavior.startHourMinute = wheelPicker.currentStartHourMinute
        } else {
            behavior.endWeek = wheelPicker.currentWeek
            behavior.endHourMinute = wheelPicker.currentStartHourMinute
        }

        // Subscribers learn which attribute was edited and whether it changed; the behavior object
        // has already been updated in place by this point.
        eventManager.post(BehaviorChangedEvent(
                behaviorChanged,
                if (isFromTime) {
                    BehaviorChangedEvent.
                            BehaviorAttributeChanged.TIME_FROM
                } else {
                    BehaviorChangedEvent.
                            BehaviorAttributeChanged.TIME_TO
                })
        )
        behaviorChanged = false
    }

    @AfterExtras
    fun afterExtras() {
        if (isFromTime) {
            timeTitle = getString(R.string.start_time)
            timeCellText = getString(R.string.behavior_from)
        } else {
            timeTitle = getString(R.string.end_time)
            timeCellText = getString(R.string.behavior_to)
        }
    }

    @AfterViews
    fun afterViews() {
        init()
    }

    @UiThread
    protected open fun checkEnableDisableElements() {

        permissionsManager.isControllerEditingAvailable()
    }

    protected fun init() {
        // Reads the dirty copy again and looks the behavior up into a local variable, which is
        // used only to seed the wheel.
        val location = session.dirtyLocationsCopy
        val controller = location.findItem(controllerLocator) as Controller
        val behavior = controller.findBehavior(behaviorId)

        wheelHeaderCell.setLabel(timeCellText)
        // Each part is passed as text from the side chosen by isFromTime, with the hour taken from
        // amPmHour and paired with the amPm marker.
        wheelPicker.setDateAndTime(
                (if (isFromTime) behavior.startWeek.description else behavior.endWeek.description),
                (if (isFromTime) behavior.startHourMinute.amPmHour.toString() else behavior
                        .endHourMinute.amPmHour.toString()),
                (if (isFromTime) behavior.startHourMinute.minute.toString() else behavior
                        .endHourMinute.minute.toString()),
                (if (isFromTime) behavior.startHourMinute.amPm else behavior.endHourMinute.amPm)
        )
        // The header uses the wheel's own rendering, so it matches the text that later change
        // callbacks supply.
        wheelHeaderCell.setValue(wheelPicker.currentDateAndTimeDisplay)

        wheelPicker.setOnDateAndTimeChangedListener {
            wheelHeaderCell.setValue(it)
            behaviorChanged = true
        }

        checkEnableDisableElements()

        // A new behavior counts as changed even if the wheel is never touched, so its times are
        // reported on exit.
        if (isNewBehavior) {
            behaviorChanged = true
        }

    }

    override fun onBackPressed() {
        // Times are written and the event posted before the default back handling finishes the
        // screen.
        processTimes()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Relies on afterExtras having already set timeTitle; otherwise the title would be empty.
        setActionBarTitle(timeTitle)

        val location = session.dirtyLocationsCopy
        if (location != null) {
            val controller = location.findItem(controllerLocator) as Controller
            behavior = controller.findBehavior(behaviorId)
        }
    }

    override fun onEvent(event: ConnectionEvent) {
        // A change in connection state re-runs the editing-availability check.
        AviOnLogger.i(TAG, "ConnectionEvent received, state: " + event.isConnected)
        checkEnableDisableElements()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The home button goes through the same write-and-post path as back.
            android.R.id.home -> {
                backToHome()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
