/*
 * Shows the current location's schedules in a RecyclerView and keeps the list in step with the
 * model. afterViews builds the adapter from the location's schedules and attaches the click and
 * long-press listeners; the click passes the schedule's hash code to the configuration screen, and
 * the long press leads through a prompt to deleteSchedule. Every model update, and the end of a
 * delete, calls refreshList, which reloads the adapter and toggles between the list and the empty
 * text. The adapter and its row type below build one ScheduleListItemViewHolder per schedule.
 */
package com.alvafen.app.device.list

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvafen.R
import com.alvafen.app.common.list.AdapterItem
import android.content.DialogInterface
import com.alvafen.app.AviOnApplication
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.common.PromptDialog
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper
import com.alvafen.app.device.schedule.ScheduleConfigurationActivity_
import com.alvafen.bus.DismissOverlayEvent
import com.alvafen.bus.UpdatedModelEvent
import com.alvafen.domain.OperableItem
import com.alvafen.domain.schedule.Schedule
import eu.davidea.flexibleadapter.FlexibleAdapter
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

/**
 * The location's schedules. A tap on a row opens the schedule; a long press offers to delete it;
 * the add button starts a new one.
 */
@EFragment(R.layout.list_schedules)
open class SchedulesListFragment : ItemListFragment() {

    /**
     * Fragment tag of the delete prompt.
     */
    companion object {
        private const val TAG = "SchedulesListFragment"
    }

    @ViewById(R.id.list)
    protected lateinit var recyclerView: RecyclerView

    @ViewById(R.id.empty)
    protected lateinit var emptyView: TextView

    @Bean
    protected lateinit var scheduleAndScenesHelper: ScheduleAndScenesHelper

    /**
     * Null until afterViews; refreshList and updateListView return early while it is null.
     */
    private var adapter: ScheduleListAdapter? = null

    /**
     * A schedule needs at least one device of the location to run on.
     */
    val isScheduleCreationEnabled: Boolean
        get() = session.isReady() && session.currentLocation.devices.isNotEmpty()

    /**
     * A position with no schedule gives null and nothing opens; the schedule is identified to the
     * next screen only by its hashCode. Returning false leaves the row unactivated in the adapter.
     */
    private val rowClickListener = FlexibleAdapter.OnItemClickListener { _, position ->
        adapter?.getModelItem(position)?.orNull()?.let { startScheduleConfiguration(it.hashCode()) }
        false
    }

    /**
     * A long press on a schedule row asks before deleting; rows with no schedule are ignored.
     */
    private val rowLongClickListener = FlexibleAdapter.OnItemLongClickListener { position ->
        adapter?.getModelItem(position)?.orNull()?.let { confirmDelete(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Registration lets the bus deliver the onEvent methods below; it is undone in onDestroy.
        eventManager.register(this)
    }

    override fun onDestroy() {
        eventManager.unregister(this)
        super.onDestroy()
    }

    /**
     * Called after the subclass has bound recyclerView and emptyView. Both listeners are attached
     * before the adapter is set; when the session is not ready the list starts empty and
     * updateListView shows the empty text.
     */
    @AfterViews
    protected fun afterViews() {
        linearLayoutManagerWithSmoothScroller = LinearLayoutManagerWithSmoothScroller(activity)
        recyclerView.layoutManager = linearLayoutManagerWithSmoothScroller
        recyclerView.addItemDecoration(DividerItemDecoration(resources.getDrawable(R.drawable.divider_list)))
        val listAdapter = ScheduleListAdapter(getSchedules())
        listAdapter.addListener(rowClickListener)
        listAdapter.addListener(rowLongClickListener)
        adapter = listAdapter
        recyclerView.adapter = listAdapter
        updateListView()
    }

    /**
     * Opens the schedule screen for a new schedule.
     */
    fun startScheduleConfiguration() {
        // The new-schedule case passes hash code 0.
        startScheduleConfiguration(0)
    }

    private fun startScheduleConfiguration(scheduleHashCode: Int) {
        // The hash code travels as the scheduleHashCode extra.
        ScheduleConfigurationActivity_.intent(this).scheduleHashCode(scheduleHashCode).start()
    }

    private fun confirmDelete(schedule: Schedule) {
        val dialog = PromptDialog()
        // Only the positive button deletes; cancel leaves the schedule as it is. The message is
        // filled with the schedule's name.
        dialog.configurePositiveNegative({ _, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                deleteSchedule(schedule)
            }
        }, getString(R.string.delete_schedule_message, schedule.name), R.string.delete_schedule_title, R.string.delete, R.string.cancel)
        dialog.show(parentFragmentManager, TAG)
    }

    /**
     * Removes the schedule from its devices, then from the location and its items, and from the
     * server; the overlay reports how many devices did not answer.
     */
    private fun deleteSchedule(schedule: Schedule) {
        // The items holding the schedule, as the location's items list them.
        val items = ArrayList<OperableItem>(session.currentLocation.devicesAndGroupsCopy.filter { it.schedules.contains(schedule) })
        // The overlay stays up until processCompleted in the callback below, or until a
        // DismissOverlayEvent hides it.
        overlayDialogHelper.showScheduleRemoveDialog(parentFragmentManager, 1)
        // Once the devices have been addressed, the local model is changed. Each item is looked up
        // again by its locator in the location current at callback time, and an item no longer
        // found is skipped.
        scheduleAndScenesHelper.deleteSchedules(schedule, items) { response, _ ->
            val location = session.currentLocation
            for (item in items) {
                location.findOperableItem(item.locator)?.schedules?.remove(schedule)
            }
            // The schedule leaves the location before the session is saved, so the saved state and
            // the change sent to changesService both no longer hold it.
            location.removeSchedule(schedule)
            session.save()
            AviOnApplication.getInstance().changesService.scheduleDelete(schedule, location)
            // A null response, or one without failIds, counts as 0 failed devices.
            overlayDialogHelper.processCompleted(response?.failIds?.size ?: 0)
            // Reloads from the location, which no longer holds the schedule; the subclass moves
            // this call onto the main thread.
            refreshList()
        }
    }

    fun onEvent(event: DismissOverlayEvent) {
        // Hides the overlay with a callback that does nothing when it finishes.
        overlayDialogHelper.hideDialog(object : OverlayDialogHelper.DialogCallback() {
            override fun onFinish() {}
        })
    }

    private fun getSchedules(): List<Schedule> {
        // A fresh list each time, so the adapter does not keep the location's own list; empty when
        // the session is not ready.
        return if (session.isReady()) ArrayList(session.currentLocation.schedules) else ArrayList()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Rows of this list cannot be sorted, so the sort entry is hidden.
        menu.findItem(R.id.menu_sort)?.isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_add && isVisible) {
            // The press is consumed even when creation is disabled, so with no devices in the
            // location the add button does nothing.
            if (isScheduleCreationEnabled) {
                startScheduleConfiguration()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun onEvent(event: UpdatedModelEvent<*>) {
        // Any model change reloads the whole list.
        refreshList()
    }

    @UiThread
    override fun refreshList() {
        val listAdapter = adapter ?: return
        // Example: a location with 3 schedules, one of them just deleted, gives 2 rows, and
        // updateListView keeps the list visible.
        listAdapter.setItems(getSchedules())
        updateListView()
    }

    @UiThread
    override fun updateListView() {
        val listAdapter = adapter ?: return
        // With 0 rows the list is hidden and the empty text shown; with any row it is the other
        // way round.
        val empty = listAdapter.itemCount == 0
        recyclerView.visibility = if (empty) View.GONE else View.VISIBLE
        emptyView.visibility = if (empty) View.VISIBLE else View.GONE
    }
}

/**
 * Adapter of the schedules list.
 */
class ScheduleListAdapter(schedules: List<Schedule>) : AviOnListAdapter<ScheduleListAdapterItem, Schedule>(schedules) {

    override fun createAdapterItem(item: Schedule): ScheduleListAdapterItem {
        // Each row gets this adapter, which its view holder needs.
        return ScheduleListAdapterItem(item, this)
    }
}

/**
 * Row of one schedule.
 */
class ScheduleListAdapterItem(item: Schedule, private val adapter: ScheduleListAdapter) : AdapterItem<Schedule, ScheduleListItemViewHolder>(item) {

    override fun getLayoutRes(): Int {
        // Layout that ScheduleListItemViewHolder reads the name and time labels from.
        return R.layout.list_schedule_item
    }

    override fun createViewHolder(adapter: AviOnListAdapter<*, *>, view: View): ScheduleListItemViewHolder {
        // The holder receives the typed ScheduleListAdapter given at construction, not the adapter
        // parameter.
        return ScheduleListItemViewHolder(view, this.adapter)
    }
}
