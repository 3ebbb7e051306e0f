package com.alvafen.app.device.list

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.changes.ChangesExecutor
import com.alvafen.app.device.add.AddNewDeviceActivity_
import com.alvafen.app.favorites.FavoriteManager
import com.alvafen.app.group.MembersActivity
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.session.MembersRunner
import com.alvafen.bus.SafeModeActionUnavailableEvent
import com.alvafen.bus.SortItemsEvent
import com.alvafen.bus.UpdateCredentialsEvent
import com.alvafen.bus.UpdatedModelEvent
import com.alvafen.domain.Item
import com.alvafen.domain.OperableItem
import eu.davidea.flexibleadapter.FlexibleAdapter
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.FragmentArg
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

/**
 * Dashboard list of the location's favourites, devices, groups or scenes (the filter). A tap on a
 * device or group row switches it on or off; the row's slider dims it (the row broadcasts the
 * level, this fragment sends it to the mesh); scene rows start and stop the scene themselves.
 */
@EFragment(R.layout.list_operable_items)
open class OperableItemListFragment : ItemListFragment() {

    enum class DashboardFilter {
        DEVICES, FAVORITES, GROUPS, SCENES
    }

    @FragmentArg
    @JvmField
    protected var filter: DashboardFilter = DashboardFilter.DEVICES

    @Bean
    protected lateinit var favoriteManager: FavoriteManager

    @Bean
    protected lateinit var membersRunner: MembersRunner

    @ViewById(R.id.list)
    protected lateinit var recyclerView: RecyclerView

    @ViewById(R.id.empty)
    protected lateinit var emptyView: TextView

    private var adapter: OperableItemListAdapter? = null

    /**
     * Level chosen on a row's slider: sent to the item over the mesh (or the bridge).
     */
    private val dimReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val aviId = intent.getLongExtra(OperableItemListItemViewHolder.BROADCAST_ACTION_DIM_EXTRA_ID, 0L)
            val level = intent.getIntExtra(OperableItemListItemViewHolder.BROADCAST_ACTION_DIM_EXTRA, -1)
            val bleService = AviOnApplication.getInstance().bleService
            if (level >= 0 && bleService != null) {
                AviOnLogger.d(TAG, "dim $aviId to $level")
                bleService.dim(aviId, level)
            }
        }
    }

    /**
     * The model changed (sync, claim, edit): the list is filled again.
     */
    private val modelUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            populate(intent.getLongExtra(ChangesExecutor.CHANGE_ACTION_ENTITY_ID, 0L), true)
        }
    }

    /**
     * A tap on a device or group row toggles its power; scenes have their own buttons.
     */
    private val rowClickListener = FlexibleAdapter.OnItemClickListener { _, position ->
        val item = adapter?.getItemAt(position)
        if (item != null && !Item.Tag.SCENE.equals(item.typeTag)) {
            togglePower(item)
        }
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        eventManager.register(this)
    }

    override fun onDestroy() {
        eventManager.unregister(this)
        super.onDestroy()
    }

    @AfterViews
    protected fun afterViews() {
        linearLayoutManagerWithSmoothScroller = LinearLayoutManagerWithSmoothScroller(activity)
        recyclerView.layoutManager = linearLayoutManagerWithSmoothScroller
        recyclerView.addItemDecoration(DividerItemDecoration(resources.getDrawable(R.drawable.divider_list)))
        val listAdapter = OperableItemListAdapter(getOperableItems())
        listAdapter.addListener(rowClickListener)
        adapter = listAdapter
        recyclerView.adapter = listAdapter
        emptyView.setText(emptyMessage())
        updateListView()
    }

    override fun onResume() {
        super.onResume()
        val context = activity ?: return
        LocalBroadcastManager.getInstance(context).registerReceiver(dimReceiver, IntentFilter(OperableItemListItemViewHolder.BROADCAST_ACTION_DIM))
        LocalBroadcastManager.getInstance(context).registerReceiver(modelUpdatedReceiver, IntentFilter(ChangesExecutor.MODEL_UPDATED))
    }

    override fun onPause() {
        val context = activity
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(dimReceiver)
            LocalBroadcastManager.getInstance(context).unregisterReceiver(modelUpdatedReceiver)
        }
        super.onPause()
    }

    /**
     * Fills the list again from the location; aviId (if not 0) is the item that changed, which
     * the list scrolls to. The list is filled only with a ready session.
     */
    fun populate(aviId: Long, scroll: Boolean) {
        val listAdapter = adapter ?: return
        if (!session.isReady()) {
            return
        }
        populate(TAG, if (scroll) aviId else 0L, getOperableItems(), listAdapter, recyclerView, false,
                DashboardFilter.FAVORITES == filter)
    }

    /**
     * Leaves the sort mode of the rows.
     */
    fun clearSorting() {
        eventManager.post(SortItemsEvent(false))
    }

    /**
     * The filter's items of the current location (favourites in their own order).
     */
    protected fun getOperableItems(): List<OperableItem> {
        if (!session.isReady()) {
            return ArrayList()
        }
        val location = session.currentLocation
        return when (filter) {
            DashboardFilter.DEVICES -> ArrayList<OperableItem>(location.devices)
            DashboardFilter.GROUPS -> ArrayList<OperableItem>(location.groups)
            DashboardFilter.SCENES -> ArrayList<OperableItem>(location.scenes)
            DashboardFilter.FAVORITES -> ArrayList<OperableItem>(favoriteManager.getFavoriteOperableItems(location))
        }
    }

    private fun emptyMessage(): Int {
        return when (filter) {
            DashboardFilter.GROUPS -> R.string.no_groups_message
            DashboardFilter.SCENES -> R.string.no_scenes_message
            DashboardFilter.FAVORITES -> R.string.no_favorites_message
            DashboardFilter.DEVICES -> R.string.no_devices_message
        }
    }

    /**
     * Dimmable items are switched by sending their level (0 when off), others by power.
     */
    protected fun togglePower(item: OperableItem) {
        val bleService = AviOnApplication.getInstance().bleService
        if (bleService != null && bleService.isOnSafeMode) {
            eventManager.post(SafeModeActionUnavailableEvent())
            return
        }
        if (!permissionsManager.isControlAvailable(item)) {
            return
        }
        item.toggle()
        if (bleService != null) {
            if (item.supportDim()) {
                bleService.dim(item.aviId, item.dim())
            } else {
                bleService.power(item.aviId, item.isOn)
            }
        }
        item.notifyStateChange()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.menu_sort)?.isVisible = false
    }

    /**
     * The add button of the dashboard: a device is claimed, a group or scene is created.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_add && isVisible) {
            when (filter) {
                DashboardFilter.DEVICES, DashboardFilter.FAVORITES ->
                    AddNewDeviceActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start()
                DashboardFilter.GROUPS -> membersRunner.createItem(MembersActivity.MembersType.GROUP)
                DashboardFilter.SCENES -> membersRunner.createItem(MembersActivity.MembersType.SCENE)
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun onEvent(event: UpdatedModelEvent<*>) {
        populate(0L, false)
    }

    fun onEvent(event: UpdateCredentialsEvent) {
        populate(0L, false)
    }

    @UiThread
    override fun updateListView() {
        val listAdapter = adapter ?: return
        if (!this::recyclerView.isInitialized) {
            return
        }
        val empty = listAdapter.itemCount == 0
        recyclerView.visibility = if (empty) View.GONE else View.VISIBLE
        emptyView.visibility = if (empty) View.VISIBLE else View.GONE
    }

    @UiThread
    override fun refreshList() {
        populate(0L, false)
    }

    companion object {
        private val TAG = OperableItemListFragment::class.java.simpleName
    }
}
