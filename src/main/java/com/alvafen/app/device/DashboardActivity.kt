/*
 * Hosts the main dashboard screen: a navigation drawer whose entries swap the content area between
 * item lists filtered to favorites, devices, groups or scenes, and schedule, controller,
 * notification and settings fragments. The integer activeFragment records which screen is shown.
 * Each init method sets it, rebuilds the drawer through updateItems so the matching entry is
 * marked selected, sets the toolbar title and help icon, and replaces the content through
 * presentFragment. onPrepareOptionsMenu reads the same integer to decide whether the add action is
 * offered. Bus events, resume, and mesh connection-state broadcasts (registered only between
 * onStart and onStop) invalidate the menu or rebuild the drawer, so it tracks credentials, unread
 * notifications and connection state.
 */
package com.alvafen.app.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnNotificationsCenter
import com.alvafen.app.ble.BluetoothLeServiceAction
import com.alvafen.app.common.PromptDialog
import com.alvafen.app.device.list.ControllersListFragment
import com.alvafen.app.device.list.ControllersListFragment_
import com.alvafen.app.device.list.OperableItemListFragment
import com.alvafen.app.device.list.OperableItemListFragment.DashboardFilter
import com.alvafen.app.device.list.OperableItemListFragment_
import com.alvafen.app.device.list.SchedulesListFragment
import com.alvafen.app.device.list.SchedulesListFragment_
import com.alvafen.app.help.HelpDialog
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.ota.OTAHelper
import com.alvafen.app.session.LogoutRunner
import com.alvafen.bus.AviOnLocalNotificationsChangeEvent
import com.alvafen.bus.ConnectionEvent
import com.alvafen.bus.DeviceNotInAccountFoundEvent
import com.alvafen.bus.OTALaunchEvent
import com.alvafen.bus.ToolbarLogoEvent
import com.alvafen.bus.UpdateCredentialsEvent
import com.alvafen.domain.Item
import com.alvafen.domain.User
import com.alvafen.persistence.UserManager

import java.util.Arrays

import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.LongClick
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.activity_dashboard)
/**
 * Main activity for displaying devices, groups, scenes.
 */
open class DashboardActivity : AuthorizedAviOnActivity() {

    /**
     * Holds one of the integer screen codes from the companion object. initListFragment resets it
     * to FAVORITES before applying its filter, so a filter without its own branch leaves favorites
     * selected.
     */
    private var activeFragment = FAVORITES
    /**
     * The settings, notifications, schedules and controllers fragments are built on first use and
     * then reused. The item list fragment is rebuilt on every filter change.
     */
    protected var settingsFragment: SettingsFragment? = null
    protected var notificationsFragment: NotificationsFragment? = null
    protected var schedulesFragment: SchedulesListFragment? = null
    protected var operableItemListFragment: OperableItemListFragment? = null
    protected var controllersFragment: ControllersListFragment? = null
    @ViewById(R.id.drawer_layout)
    protected lateinit var mDrawerLayout: DrawerLayout
    @ViewById(R.id.list_menu)
    protected lateinit var mDrawerList: ListView
    @Bean
    protected lateinit var drawerAdapter: DrawerAdapter

    @ViewById(R.id.custom_toolbar)
    protected lateinit var mToolbar: Toolbar
    @ViewById(R.id.avion_full_header)
    protected lateinit var avionFullHeader: View
    @ViewById(R.id.avion_mini_header)
    protected lateinit var avionMiniHeader: View
    @ViewById(R.id.avion_header_icon_help)
    protected lateinit var helpImage: ImageView
    @ViewById(R.id.avion_header_title)
    protected lateinit var avionToolbarTitle: TextView
    @ViewById(R.id.current_user_email)
    protected lateinit var userEmail: TextView
    @ViewById(R.id.avion_header_subtitle)
    protected lateinit var avionToolbarSubtitle: TextView
    /**
     * These extras choose the first screen in afterViews. Controllers takes precedence over
     * notifications, which takes precedence over devices.
     */
    @Extra
    protected var startOnDevices = false
    @Extra
    protected var startOnNotifications = false
    @Extra
    protected var startOnControllers = false
    @Bean
    protected lateinit var aviOnNotificationsCenter: AviOnNotificationsCenter
    @Bean
    protected lateinit var logoutRunner: LogoutRunner

    /**
     * Runs once the views are injected. It shows the tour if needed, sets up the gesture
     * exclusion, picks and presents the first screen, and only then wires the drawer and the
     * toolbar.
     */
    @AfterViews
    protected fun afterViews() {
        // The email is recorded right after the tour is launched, so the tour appears once per
        // email for as long as UserManager keeps that record.
        if (User.isAuthenticated() && !UserManager.hasSeenTourUser(User.getInstance().email)) {
            // Launch the tour the first time this user is seen
            AviOnApplication.launchTour(this)
            UserManager.addHasSeenTourUserEmail(User.getInstance().email)
        }

        // Android Q Gesture Fix
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The exclusion rectangle is recomputed on every layout pass so it follows the
            // drawer's current height. With top 0 and bottom 1920, the rectangle spans x 0 to 300
            // and y 0 to 1920. A swipe from that left strip then reaches the drawer instead of the
            // system edge gesture.
            mDrawerLayout.addOnLayoutChangeListener { v, _, top, _, bottom, _, _, _, _ ->
                val drawerHeight: Int = bottom - top
                var topLeft: Rect = Rect(0, 0, 300, drawerHeight)
                var systemGestureExclusionRects : MutableList<Rect>? = null

                systemGestureExclusionRects = Arrays.asList<Rect>(topLeft)  // creates list with only one Rect object
                v.setSystemGestureExclusionRects(systemGestureExclusionRects)
            }
        }


        // The controllers and notifications flags are cleared after use, so they trigger only the
        // first time afterViews handles them.
        if (startOnControllers) {
            initControllers()
            startOnControllers = false
        } else if (startOnNotifications) {
            initNotifications()
            startOnNotifications = false
        } else if (startOnDevices) {
            initListFragment(DashboardFilter.DEVICES)
        } else {
            // The current location is read only when the session is ready; otherwise devices is
            // the fallback. For example, two favorites open devices and three open favorites.
            if (session.isReady()) {
                val loc = session.getCurrentLocation()
                if (loc.favorites.size >= MIN_FAV_VALUE) {
                    initListFragment(DashboardFilter.FAVORITES) // Show favorites if at least 3 exist
                    startOnDevices = false
                } else {
                    initListFragment(DashboardFilter.DEVICES)
                }
            } else {
                initListFragment(DashboardFilter.DEVICES)
            }
        }
        // The drawer entries are filled before the adapter is attached, so the list never shows up
        // empty.
        updateItems()
        mDrawerList.adapter = drawerAdapter
        // Every branch, including reconnect and logout, ends by closing the drawer. An id that
        // matches no icon leaves the current screen unchanged.
        mDrawerList.onItemClickListener = object : AdapterView.OnItemClickListener {
            /**
             * Sets the default View based on which menu item is clicked
             */
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Clear the favorites sorting before switching
                if (activeFragment == FAVORITES && operableItemListFragment != null) {
                    operableItemListFragment!!.clearSorting()
                }
                // Item ids are the drawable resources of the drawer icons
                if (id == R.drawable.icon_favourite.toLong()) {
                    initListFragment(DashboardFilter.FAVORITES)
                } else if (id == R.drawable.icon_dashboard.toLong()) {
                    initListFragment(DashboardFilter.DEVICES)
                } else if (id == R.drawable.icon_group.toLong()) {
                    initListFragment(DashboardFilter.GROUPS)
                } else if (id == R.drawable.icon_scenes.toLong()) {
                    initListFragment(DashboardFilter.SCENES)
                } else if (id == R.drawable.icon_schedules.toLong()) {
                    initSchedules()
                } else if (id == R.drawable.icon_controller.toLong()) {
                    initControllers()
                } else if (id == R.drawable.icon_notifications.toLong()) {
                    initNotifications()
                } else if (id == R.drawable.icon_settings.toLong()) {
                    initSettings()
                } else if (id == R.drawable.icon_reconnect.toLong()) {
                    reconnect()
                } else if (id == R.drawable.icon_logout.toLong()) {
                    logout()
                }
                mDrawerLayout.closeDrawers()
            }
        }
        // The title is kept blank because the custom header views show the screen title instead.
        mToolbar.setTitle("")
        setSupportActionBar(mToolbar)
        // The navigation icon itself is set in updateSideMenu. This listener only opens the drawer
        // from the start edge.
        mToolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                mDrawerLayout.openDrawer(GravityCompat.START)
            }
        })
        updateSideMenu()
        val usr = User.getInstance()
        userEmail.setText(usr.email)
    }

    /**
     * Responds to a long press on either header, and only for test accounts. It turns on full UI
     * mode, which also makes the add action visible, and posts a connected event as if the mesh
     * had connected. Any exception is logged, and no toast is shown.
     */
    @LongClick(R.id.avion_full_header, R.id.avion_mini_header)
    protected fun clickFullHeader() {
        try {
            val user = User.getInstance()
            val cred = user.credentials
            if (cred.isTestAccount) {
                User.getInstance().setFullUiMode(true)
                val event = ConnectionEvent.connected()
                eventManager.post(event)
                Log.d(TAG, "test on connected event sent")
                Toast.makeText(this, "Full UI mode active!", Toast.LENGTH_SHORT).show()
            }
        } catch (x: Exception) {
            Log.d(TAG, "cant send test on connected event")
        }

    }

    @Background
    protected open fun getRemoteNotification() {
        try {
            session.getPushNotificationMessage()
        } catch (e: Exception) {
            AviOnLogger.d(TAG, "error receiving push Notification")
            e.printStackTrace()
        }

    }

    protected fun logout() {
        AviOnLogger.d(TAG, "Logging out")
        logoutRunner.logout()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_activity_dashboard, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * New credentials can change permissions, so the add action and the reconnect drawer entry are
     * recomputed.
     */
    fun onEvent(event: UpdateCredentialsEvent) {
        AviOnLogger.i(TAG, "UpdateCredentialsEvent received, updating menus...")
        supportInvalidateOptionsMenu()
        updateItems()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    /**
     * The sort action is always hidden. The add action is shown and enabled when the active
     * screen's create permission allows it, or in full UI mode. Schedules always allow it.
     * Favorites, notifications and settings fall through with false, so they show add only in full
     * UI mode.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val result = super.onPrepareOptionsMenu(menu)
        val isConnected = bleService?.isMeshActive() ?: false
        val user = User.getInstance()
        val isFullUIMode = user.isFullUiMode
        val findItemSort = menu.findItem(R.id.menu_sort)
        findItemSort.isVisible = false

        // add button
        var addEnabled = false
        if (activeFragment == DEVICES) {
            addEnabled = permissionsManager.isDeviceCreateAvailable
        } else if (activeFragment == GROUPS) {
            addEnabled = permissionsManager.isGroupCreateAvailable
        } else if (activeFragment == SCENES) {
            addEnabled = permissionsManager.isScenesCreateAvailable
        } else if (activeFragment == SCHEDULES) {
            addEnabled = true // add schedules does not need a permission
        } else if (activeFragment == CONTROLLERS) {
            addEnabled = permissionsManager.isControllerCreateAvailable
        }

        val addItem: MenuItem = menu.findItem(R.id.menu_add)
        addItem.setEnabled(addEnabled || isFullUIMode)
        addItem.setVisible(addEnabled || isFullUIMode)
        return result
    }

    /**
     * On returning to the activity, the content of the visible screen is reloaded. Schedules
     * refresh their list, controllers repopulate, and every other code repopulates the item list
     * fragment if one exists.
     */
    override fun onResumeFragments() {
        super.onResumeFragments()
        getActivity().supportInvalidateOptionsMenu()
        if (activeFragment == SCHEDULES) {
            if (schedulesFragment != null) {
                schedulesFragment!!.refreshList()
            }
        } else if (activeFragment == CONTROLLERS) {
            if (controllersFragment != null) {
                controllersFragment!!.populate(0L)
            }
        } else {
            if (operableItemListFragment != null) {
                operableItemListFragment!!.populate(0L, false)
            }
        }
        updateSideMenu()
        updateItems()
    }

    /**
     * Registering here and unregistering in onStop means connection changes refresh the UI only
     * while the activity is visible.
     */
    protected override fun onStart() {
        super.onStart()
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(this, mConnectionStateChangedReceived)
    }

    override fun onStop() {
        super.onStop()
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(this, mConnectionStateChangedReceived)
    }

    /**
     * A null fragment is ignored. The replacement is committed without a back stack entry, so Back
     * does not return to the previous drawer screen.
     */
    protected fun presentFragment(fragment: Fragment?) {
        if (fragment != null) {
            val fragmentManager = supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.fade_out)
            transaction.replace(R.id.devices_fragment, fragment)
            transaction.commit()
        }
    }

    /**
     * Creates a fresh list fragment for the filter on each call. The favorites title and help are
     * applied first, then overwritten for devices, scenes and groups. The subtitle is made visible
     * here because setCustomTitle hides it only in full-header mode.
     */
    private fun initListFragment(actionFilter: OperableItemListFragment.DashboardFilter) {
        AviOnLogger.d(TAG, "DashboardFilter: $actionFilter")
        activeFragment = FAVORITES // default
        setCustomTitle(getString(R.string.favorites), true, HelpDialog.HelpType.FAVORITES_LIST)
        avionToolbarSubtitle.setVisibility(View.VISIBLE)
        when (actionFilter) {
            OperableItemListFragment.DashboardFilter.DEVICES -> {
                activeFragment = DEVICES
                setCustomTitle(getString(R.string.drawer_devices), true, HelpDialog.HelpType.DEVICE_LIST)
            }
            OperableItemListFragment.DashboardFilter.SCENES -> {
                activeFragment = SCENES
                setCustomTitle(getString(R.string.drawer_scenes), true, HelpDialog.HelpType.SCENE_LIST)
            }
            OperableItemListFragment.DashboardFilter.GROUPS -> {
                activeFragment = GROUPS
                setCustomTitle(getString(R.string.drawer_groups), true, HelpDialog.HelpType.GROUP_LIST)
            }
            else -> {
            }
        }
        updateItems()
        operableItemListFragment = OperableItemListFragment_.builder().filter(actionFilter).build()
        presentFragment(operableItemListFragment)
    }

    /**
     * In safe mode only a message is shown, and the current screen and drawer state stay as they
     * were. Otherwise activeFragment is set before updateItems, so the schedules entry is drawn
     * selected.
     */
    private fun initSchedules() {
        if (isOnSafeMode) {
            userMessage.showSafeModeUnavailable()
        } else {
            activeFragment = SCHEDULES
            updateItems()
            if (schedulesFragment == null) {
                schedulesFragment = SchedulesListFragment_.builder().build()
            }
            setCustomTitle(getString(R.string.drawer_schedules), true, HelpDialog.HelpType.SCHEDULE_LIST)
            presentFragment(schedulesFragment)
        }
    }

    /**
     * A non-null title switches to the mini header with that text and blanks the action bar title.
     * A null title restores the full header and hides the subtitle. The help flag controls both
     * the icon's visibility and whether a help type reaches showHelpInToolBar.
     */
    fun setCustomTitle(title: String?, help: Boolean, helpType: HelpDialog.HelpType?) {
        if (title != null) {
            avionFullHeader.setVisibility(View.GONE)
            avionMiniHeader.setVisibility(View.VISIBLE)
            avionToolbarTitle.setText(title)
            setActionBarTitle("")
        } else {
            avionFullHeader.setVisibility(View.VISIBLE)
            avionMiniHeader.setVisibility(View.GONE)
            avionToolbarSubtitle.setVisibility(View.GONE)
        }
        // update help dialog, if any
        if (help) {
            helpImage.setVisibility(View.VISIBLE)
            showHelpInToolBar(helpType)
        } else {
            helpImage.setVisibility(View.GONE)
            showHelpInToolBar(null)
        }
    }

    fun setCustomLogo(imageResource: Int) {
    }

    /**
     * Follows the same pattern as initSchedules: safe mode shows a message, otherwise the cached
     * controllers fragment is selected and presented.
     */
    private fun initControllers() {
        if (isOnSafeMode) {
            userMessage.showSafeModeUnavailable()
        } else {
            activeFragment = CONTROLLERS
            updateItems()
            if (controllersFragment == null) {
                controllersFragment = ControllersListFragment_.builder().build()
            }
            setCustomTitle(getString(R.string.drawer_controllers), true, HelpDialog.HelpType.CONTROLLERS_LIST)
            presentFragment(controllersFragment)
        }
    }

    /**
     * The activity's userMessage is handed to the fragment before it is presented. The
     * notifications screen shows no help icon.
     */
    private fun initNotifications() {
        if (isOnSafeMode()) {
            userMessage.showSafeModeUnavailable()
        } else {
            activeFragment = NOTIFICATIONS
            updateItems()
            if (notificationsFragment == null) {
                notificationsFragment = NotificationsFragment_.builder().build()
            }
            if (notificationsFragment != null) {
                setCustomTitle(getString(R.string.drawer_notifications), false, null)
                notificationsFragment!!.userMessage = userMessage
                presentFragment(notificationsFragment)
            }
        }

    }

    /**
     * Unlike schedules, controllers and notifications, settings is not blocked in safe mode.
     */
    private fun initSettings() {
        activeFragment = SETTINGS
        updateItems()
        if (settingsFragment == null) {
            settingsFragment = SettingsFragment_.builder().build()
        }
        if (settingsFragment != null) {
            setCustomTitle(getString(R.string.drawer_settings), false, null)
            settingsFragment!!.userMessage = userMessage
            presentFragment(settingsFragment)
        }
    }

    /**
     * Runs on the UI thread and rebuilds the whole drawer in a fixed order: eight screen entries,
     * the optional reconnect entry, and logout last, for nine or ten entries in all. Each entry's
     * selected flag is true only when its code equals activeFragment.
     */
    @UiThread
    protected open fun updateItems() {
        drawerAdapter.clear()
        val favoritesItem = DrawerItem.DrawerItemBuilder(getString(R.string.drawer_favorites), R.drawable.icon_favourite)
            .selected(activeFragment == FAVORITES)
            .bottomDividerEnabled(true)
            .build()
        drawerAdapter.addItem(favoritesItem)
        val dashItem = DrawerItem.DrawerItemBuilder(getString(R.string.drawer_devices), R.drawable.icon_dashboard)
            .selected(activeFragment == DEVICES)
            .bottomDividerEnabled(true)
            .build()
        drawerAdapter.addItem(dashItem)
        val groupsItem = DrawerItem.DrawerItemBuilder(getString(R.string.drawer_groups), R.drawable.icon_group)
            .selected(activeFragment == GROUPS)
            .bottomDividerEnabled(true)
            .build()
        drawerAdapter.addItem(groupsItem)
        val scenesItem = DrawerItem.DrawerItemBuilder(getString(R.string.drawer_scenes), R.drawable.icon_scenes)
            .selected(activeFragment == SCENES)
            .bottomDividerEnabled(true)
            .build()
        drawerAdapter.addItem(scenesItem)
        val scheduleItem = DrawerItem.DrawerItemBuilder(getString(R.string.drawer_schedules), R.drawable.icon_schedules)
            .selected(activeFragment == SCHEDULES)
            .bottomDividerEnabled(true)
            .build()
        drawerAdapter.addItem(scheduleItem)
        val controllerItem = DrawerItem.DrawerItemBuilder(getString(R.string.drawer_controllers), R.drawable.icon_controller)
            .selected(activeFragment == CONTROLLERS)
            .bottomDividerEnabled(true)
            .build()
        drawerAdapter.addItem(controllerItem)
        // The unread flag is read from the notifications center on every rebuild, which is why
        // notification change events call this method.
        val notificationsItem = DrawerItem.DrawerItemBuilder(getString(R.string.drawer_notifications), R.drawable.icon_notifications)
            .selected(activeFragment == NOTIFICATIONS)
            .isUnread(aviOnNotificationsCenter.hasLocalNotificationsToRead())
            .bottomDividerEnabled(true)
            .build()
        drawerAdapter.addItem(notificationsItem)
        val settingsItem = DrawerItem.DrawerItemBuilder(getString(R.string.drawer_settings), R.drawable.icon_settings)
            .selected(activeFragment == SETTINGS)
            .bottomDividerEnabled(true)
            .build()
        drawerAdapter.addItem(settingsItem)

        // The reconnect entry exists only with the matching permission. It is enabled only while
        // the service reports an active mesh, and a null service leaves it disabled.
        if (permissionsManager.isMeshReconnectAvailable) {
            val connected = bleService?.isMeshActive ?: false
            val reconnectItem = DrawerItem.DrawerItemBuilder(getString(R.string.drawer_reconnect), R.drawable.icon_reconnect)
                .selected(activeFragment == MESH_RECONNECT)
                .itemEnabled(connected)
                .bottomDividerEnabled(true)
                .build()
            drawerAdapter.addItem(reconnectItem)
        }

        // Logout is never marked selected and has no divider.
        val logoutItem = DrawerItem.DrawerItemBuilder(getString(R.string.menu_logout), R.drawable.icon_logout)
            .build()
        drawerAdapter.addItem(logoutItem)
        drawerAdapter.notifyDataSetChanged()
    }

    /**
     * The side menu icon is a layer drawable with an unread layer. Alpha 255 shows that dot fully
     * and alpha 0 hides it, based on whether local notifications remain unread.
     */
    @UiThread
    protected open fun updateSideMenu() {
        val menuIcon = resources.getDrawable(R.drawable.side_menu_icon) as LayerDrawable
        val light = menuIcon.findDrawableByLayerId(R.id.unread)
        val hasUnread = aviOnNotificationsCenter.hasLocalNotificationsToRead()
        light.alpha = if (hasUnread) 255 else 0
        mToolbar.setNavigationIcon(menuIcon)
    }

    /**
     * A null event is ignored. Otherwise the event's item is passed to OTAHelper.
     */
    fun onEvent(event: OTALaunchEvent?) {
        event?.let { launchOTAU(it.item) }
    }

    fun onEvent(toolbarLogoEvent: ToolbarLogoEvent) {
        toolbarLogoEvent.isShowLogo()
    }

    /**
     * A null settings fragment means settings was never opened, so the default handling always
     * runs.
     */
    override fun onEvent(event: DeviceNotInAccountFoundEvent) {
        // Skip the default handling while the settings scan location status is 1 or 2
        if (settingsFragment == null || (settingsFragment!!.scanLocationStatus != 1
            && settingsFragment!!.scanLocationStatus != 2)) {
            super.onEvent(event)
        }
    }

    /**
     * A mesh connection change can flip the add action and the reconnect entry's enabled state, so
     * both the menu and the drawer are refreshed.
     */
    private val mConnectionStateChangedReceived = object : BroadcastReceiver() {
        override fun onReceive(context: Context, incomingIntent: Intent) {
            getActivity().supportInvalidateOptionsMenu()
            updateItems()
        }
    }

    /**
     * Asks for confirmation before restarting the mesh. Only the positive button acts on the
     * service, and a null service is skipped while the dialog is still dismissed.
     */
    private fun reconnect() {
        if (isOnSafeMode) {
            userMessage.showSafeModeUnavailable()
        } else {
            AviOnLogger.d(TAG, "Mesh reconnect")
            val dialog = PromptDialog()
            dialog.setCancelable(true)
            dialog.configurePositiveNegative(DialogInterface.OnClickListener { dialog, id ->
                if (id == DialogInterface.BUTTON_POSITIVE) {
                    val service = bleService
                    service?.pauseAndResume()
                    dialog.dismiss()
                }
            },
                R.string.mesh_reconnect_text,
                R.string.mesh_reconnect_title,
                R.string.mesh_reconnect_button_reconnect,
                R.string.cancel
            )
            dialog.show(supportFragmentManager, TAG)
        }
    }

    /**
     * Changes to local notifications update both the unread dot on the menu icon and the unread
     * mark on the notifications entry.
     */
    fun onEvent(event: AviOnLocalNotificationsChangeEvent) {
        updateSideMenu()
        updateItems()
    }

    @AfterInject
    protected fun afterInject() {
        aviOnNotificationsCenter.init()
    }

    private fun launchOTAU(item: Item) {
        OTAHelper.startOTA(item, this)
    }

    private val upgradeRunnable = object : Runnable {
        override fun run() {
            val browserIntent = Intent(
                Intent.ACTION_VIEW, Uri.parse(
                    "http://vendor.example/upgrade-pro"))
            startActivity(browserIntent)
        }
    }

    private fun tour() {
        AviOnApplication.launchTour(this)
    }

    companion object {

        private val TAG = DashboardActivity::class.java.simpleName

        private val SCENES_TAG = "DevicesActivity.scenes"
        private val GROUPING_TAG = "DevicesActivity.grouping"
        private val FAVORITES_TAG = "DevicesActivity.favorites"
        private val ABOUT_TAG = "DevicesActivity.about"
        /**
         * Screen codes stored in activeFragment. The shown code only compares them for equality,
         * so only their distinctness matters.
         */
        private val FAVORITES = 0
        private val DEVICES = 1
        private val GROUPS = 2
        private val SCENES = 3
        private val SCHEDULES = 4
        private val CONTROLLERS = 5
        private val NOTIFICATIONS = 6
        private val SETTINGS = 7
        private val MESH_RECONNECT = 8
        /**
         * The number of favorites at the current location needed for afterViews to open on
         * favorites rather than devices.
         */
        private val MIN_FAV_VALUE = 3
    }

}
