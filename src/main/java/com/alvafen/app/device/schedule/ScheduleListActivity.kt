/*
 * Hosts the schedules list fragment and routes the action bar to it. onCreate reuses a fragment
 * found by tag or else builds and adds a new one, so the scheduleListFragment field points at the
 * attached instance. Each time the menu is prepared, the add item's enabled state is read from the
 * fragment, and taps on the add item go to its startScheduleConfiguration.
 */
package com.alvafen.app.device.schedule

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.device.list.SchedulesListFragment
import com.alvafen.app.device.list.SchedulesListFragment_
import com.alvafen.app.help.HelpDialog
import com.alvafen.event.Subscriber
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.UiThread

@EActivity(R.layout.activity_schedule_list)
open class ScheduleListActivity: AuthorizedAviOnActivity(), Subscriber {

    companion object {

        private const val SCHEDULE_LIST_FRAGMENT_TAG = "SCHEDULE_LIST_FRAGMENT_TAG"
    }

    private lateinit var scheduleListFragment: SchedulesListFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After recreation the fragment manager restores the fragment under this tag, so looking
        // it up first avoids adding a second copy.
        val existingFragment = supportFragmentManager.findFragmentByTag(SCHEDULE_LIST_FRAGMENT_TAG) as? SchedulesListFragment
        scheduleListFragment = existingFragment ?: SchedulesListFragment_.builder().build()

        if (existingFragment == null) {

            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.schedule_fragment, scheduleListFragment, SCHEDULE_LIST_FRAGMENT_TAG)
            transaction.commit()
        }

        setComponents()
    }

    @UiThread
    protected open fun setComponents() {

        setUpHelpActionBar(getString(R.string.drawer_schedules), HelpDialog.HelpType.SCHEDULE_LIST)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.menu_activity_schedules, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The add item is only updated when a current location exists and the inflated menu
        // contains it; otherwise it keeps its inflated state.
        if (session.currentLocation != null && menu.findItem(R.id.menu_add) != null) {
            val item = menu.findItem(R.id.menu_add)
            item.isEnabled = scheduleListFragment.isScheduleCreationEnabled
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.menu_add -> scheduleListFragment.startScheduleConfiguration()
            // The home button acts like the back button.
            android.R.id.home -> onBackPressed()
            else -> return super.onOptionsItemSelected(menuItem)
        }
        // Handled items return true, while unknown items have already returned the result from
        // super.
        return true
    }
}
