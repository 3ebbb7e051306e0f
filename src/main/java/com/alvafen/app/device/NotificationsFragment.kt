/*
 * Shows the current location's local notifications in a list and turns a tapped notification's
 * action event into the matching flow: schedule or group repair, hub settings, firmware update or
 * device restore. Injection runs first, afterInject then builds the layout manager and divider,
 * and afterView subscribes to the notifications and attaches them to the RecyclerView. Events
 * arrive through the event manager registered in onCreate, and BLE data events are passed on to
 * the reclaim helper. The reclaiming flag stops a second restore from starting from a notification
 * while one is running.
 */
package com.alvafen.app.device

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnNotificationsCenter
import com.alvafen.app.common.ReclaimHelper
import com.alvafen.app.common.UserMessage
import com.alvafen.app.device.add.AddNewDeviceActivity_
import com.alvafen.app.device.details.RabSettingsActivity_
import com.alvafen.app.device.list.DividerItemDecoration
import com.alvafen.app.device.list.ItemListFragment
import com.alvafen.app.device.list.LinearLayoutManagerWithSmoothScroller
import com.alvafen.app.device.list.NotificationListAdapter
import com.alvafen.app.device.schedule.ScheduleRepairLauncher
import com.alvafen.app.group.GroupRepairLauncher
import com.alvafen.app.ota.OTAHelper
import com.alvafen.bus.AviOnBleDataEvent
import com.alvafen.bus.AviOnLocalNotificationActionEvent
import com.alvafen.domain.AviOnLocalNotification
import com.alvafen.domain.AviOnLocalNotificationCode
import com.alvafen.domain.Item
import com.alvafen.domain.ItemLocator
import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.ViewById

@EFragment(R.layout.notifications_fragment)
open class NotificationsFragment : ItemListFragment() {
    @App
    protected lateinit var aviOnApplication: AviOnApplication

    @Bean
    protected lateinit var aviOnNotificationsCenter: AviOnNotificationsCenter
    @Bean
    protected lateinit var scheduleRepairLauncher: ScheduleRepairLauncher
    @Bean
    lateinit var groupRepairLauncher: GroupRepairLauncher
    @Bean
    lateinit var reclaimHelper: ReclaimHelper
    @ViewById(R.id.empty)
    protected lateinit var emptyText: TextView
    @ViewById(R.id.list)
    protected lateinit var recyclerView: RecyclerView
    private lateinit var dividerItemDecoration: DividerItemDecoration
    private lateinit var notificationListAdapter: NotificationListAdapter
    lateinit var userMessage: UserMessage
    /**
     * Set to true in onEvent just before a restore starts, and reset to false in each of the three
     * reclaim callbacks.
     */
    var reclaiming = false

    /**
     * Reads the current adapter, so it must run only after populateAdapter has assigned one. For
     * example, 0 items shows the empty text and 3 items hides it.
     */
    private fun checkEmptyList() {
        emptyText.visibility = if (notificationListAdapter.itemCount > 0) View.GONE else View.VISIBLE
    }

    private fun populateAdapter() {
        // The observer is bound to this fragment's view lifecycle. Each emission builds a new adapter
        // and swaps it in rather than updating the old one. A null list is ignored, leaving the
        // previous adapter and empty-text state as they were.
        aviOnNotificationsCenter.getNotifications(session.currentLocation.aviId)?.observe(viewLifecycleOwner, Observer<List<AviOnLocalNotification>> { notifications ->
            if (notifications != null) {
                notificationListAdapter = NotificationListAdapter(notifications)
                recyclerView.adapter = notificationListAdapter
                notificationListAdapter.notifyDataSetChanged()
                checkEmptyList()
            }
        })
    }

    /**
     * Shows a wait message, then lets the reclaim helper decide between three outcomes, each of
     * which replaces that message with its own.
     */
    internal fun reclaimItem(aviId: Long) {
        userMessage.showRestoringPleaseWait()
        reclaimHelper.reclaim(aviId, object : ReclaimHelper.Callback {
            override fun onNotFound() {
                // Tapping the message retries the restore for the same device
                userMessage.showCouldNotConnectToDevice(View.OnClickListener { reclaimItem(aviId) })
                reclaiming = false
            }

            override fun onReclaimed(item: Item) {
                val name = item.name
                userMessage.showDeviceRestored(name)
                reclaiming = false
            }

            // The device is no longer claimed, so the message offers to go to the add-device
            // screen.
            override fun onUnclaimed() {
                userMessage.showDeviceReset(View.OnClickListener {
                    val bluetoothService = session.bluetoothLeService
                    // In safe mode the add flow is blocked: the message is swapped for a safe-mode
                    // notice and no screen opens.
                    if (bluetoothService != null && bluetoothService.isOnSafeMode) {
                        userMessage.showSafeModeUnavailable()
                        return@OnClickListener
                    } else {
                        userMessage.dismiss()
                    }
                    // CLEAR_TOP reuses an add-device activity already in the back stack instead of
                    // stacking a second one.
                    AddNewDeviceActivity_.intent(this@NotificationsFragment.activity).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start()
                })
                reclaiming = false
            }
        })
    }

    /**
     * Runs before the views are bound, so afterView can attach the layout manager and divider.
     */
    @AfterInject
    protected fun afterInject() {
        linearLayoutManagerWithSmoothScroller = LinearLayoutManagerWithSmoothScroller(activity)
        dividerItemDecoration = DividerItemDecoration(resources.getDrawable(R.drawable.divider_list))
    }

    @AfterViews
    fun afterView() {
        // Subscribes first. The adapter appears when the observer delivers a list, so the layout
        // manager is in place before any items are laid out.
        populateAdapter()
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = linearLayoutManagerWithSmoothScroller
        recyclerView.addItemDecoration(dividerItemDecoration)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        eventManager.register(this)
    }

    /**
     * Dispatches on the notification code. Each branch uses the notification's target id as the
     * device, group or hub to act on, and unknown codes are ignored.
     */
    fun onEvent(event: AviOnLocalNotificationActionEvent) {
        val notification = event.aviOnLocalNotification
        when (notification.code) {
            AviOnLocalNotificationCode.SCHEDULE_ERROR -> {
                // With no fragment manager, for example when the fragment is detached, the repair
                // dialog is skipped.
                val fm = fragmentManager
                fm?.let {
                    scheduleRepairLauncher.launchDeviceScheduleRepair(it, notification.target.targetId)
                }
            }
            AviOnLocalNotificationCode.WIFI_UNCONFIGURED -> RabSettingsActivity_.intent(activity)
                    .locator(ItemLocator(Item.Tag.RAB, notification.target.targetId)).start()
            AviOnLocalNotificationCode.FIRMWARE_UPDATE -> {
                // Resolves the target id to an item of the current location and hands it to the
                // firmware update helper.
                val deviceUpdate = session.currentLocation.findItem(notification.target.targetId).get()
                OTAHelper.startOTA(deviceUpdate, activity)
            }
            AviOnLocalNotificationCode.GROUP_ERROR -> {
                val fm = fragmentManager
                fm?.let { manager ->
                    val groupDeviceIds = notification.targetsToIds()
                    groupDeviceIds?.let {
                        groupRepairLauncher.launchGroupRepair(manager, notification.target.targetId, it)
                    }
                }
            }
            AviOnLocalNotificationCode.ITEM_NOT_IN_ACCOUNT -> {
                // Repeated taps while a restore is running are ignored.
                if (!reclaiming) {
                    reclaiming = true
                    reclaimItem(notification.target.targetId)
                }
            }
            else -> {
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Hides the sort and add items that the shared list menu would otherwise show. Each is
        // checked for null because the menu may not contain it.
        val menuSort = menu.findItem(R.id.menu_sort)
        if (menuSort != null) {
            menuSort.isVisible = false
        }
        val menuAdd = menu.findItem(R.id.menu_add)
        if (menuAdd != null) {
            menuAdd.isVisible = false
        }

    }


    /**
     * Left empty because this list changes only through the observer set up in populateAdapter.
     */
    override fun updateListView() {}

    override fun refreshList() {}

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Passes BLE data on to the reclaim helper, which is the object running a restore started from
     * reclaimItem.
     */
    fun onEvent(event: AviOnBleDataEvent) {
        reclaimHelper.onAviOnBleDataEvent(event)
    }

    companion object {
        private val TAG: String = NotificationsFragment::class.java.simpleName
    }
}
