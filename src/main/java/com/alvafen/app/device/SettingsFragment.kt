/*
 * Builds the settings screen: each cell is shown or hidden by a permission check or an account
 * flag, and its toggle or click handler writes the chosen value into the current user's
 * credentials and saves the user. It also runs mesh ping scans. A scan clears the collected state
 * and pings all devices (target 0), and onEvent turns every ping reply arriving on the event bus
 * into either an orphan (its avid is not in the current location) or a reachable avid (it is). A
 * method run on the UI thread after a delay then reads whatever was gathered, either listing it in
 * a dialog or reclaiming the orphans one by one. scanLocationStatus moves from idle to scanning to
 * restoring and back to idle, and it gates the scan cell so a second scan cannot start while one
 * is running.
 */
package com.alvafen.app.device

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnSession
import com.alvafen.app.PermissionsManager
import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb
import com.alvafen.app.ble.gateway.csr.command.parser.PingResponseParser
import com.alvafen.app.ble.response.PingMessageResponse
import com.alvafen.app.common.ActionUnavailableDialog
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.common.ReclaimHelper
import com.alvafen.app.common.UserMessage
import com.alvafen.app.device.add.AddNewDeviceActivity_
import com.alvafen.app.device.details.CustomCellView
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.rating.AppRatingCoordinator
import com.alvafen.bus.AviOnBleDataEvent
import com.alvafen.bus.RabStatusUpdatedEvent
import com.alvafen.domain.Capability
import com.alvafen.domain.Item
import com.alvafen.domain.Rab
import com.alvafen.domain.RemoteStatus
import com.alvafen.domain.User
import com.alvafen.event.EventManager
import com.alvafen.event.Subscriber
import com.alvafen.persistence.ProductsManager
import com.alvafen.persistence.UserManager
import com.alvafen.util.ScreenUtils
import com.alvafen.util.analytics.DeviceFoundEvent
import com.google.common.collect.Lists

import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

@EFragment(R.layout.settings_fragment)
open class SettingsFragment : Fragment(), Subscriber {

    /**
     * Both registration with the bus and the fake-rab status post go through this instance, so
     * events posted elsewhere only reach onEvent if this EventManager delivers across instances.
     */
    protected var eventManager = EventManager()
    /*
     * Devices that answered a ping but are not part of the current location, keyed by avid
     */
    private val orphans = mutableMapOf<Long, PingMessageResponse>()
    /**
     * Holds the orphans whose reclaim result has not come back yet. It is replaced by a copy of
     * orphans when restoring starts, and each result removes one entry until the map is empty.
     */
    private var orphansControl = mutableMapOf<Long, PingMessageResponse>()
    /**
     * Avids from the current location that answered the latest ping. The contains check in onEvent
     * keeps each avid in the list only once.
     */
    private val listReachable = Lists.newArrayList<Long>()

    @App
    lateinit var aviOnApplication: AviOnApplication

    @Bean
    lateinit var overlayDialogHelper: OverlayDialogHelper

    @ViewById(R.id.about_cell)
    protected lateinit var aboutCellView: CustomCellView

    @Bean
    lateinit var appRatingCoordinator: AppRatingCoordinator

    @Bean
    protected lateinit var productsManager: ProductsManager

    @ViewById(R.id.tour_cell)
    protected lateinit var tourCellView: CustomCellView

    @ViewById(R.id.rate_cell)
    protected lateinit var rateCellView: CustomCellView

    @ViewById(R.id.location_schedule_repair_cell)
    protected lateinit var scheduleCheckupCellView: CustomCellView

    @ViewById(R.id.network_status_cell)
    protected lateinit var networkStatusCellView: CustomCellView

    @ViewById(R.id.ttl_value_cell)
    lateinit var ttlValueCellView: CustomCellView

    @ViewById(R.id.bridge_settings_cell)
    protected lateinit var bridgeSettingsCellView: CustomCellView

    @ViewById(R.id.debugger_cell)
    protected lateinit var debuggerCellView: CustomCellView

    @ViewById(R.id.datetime_sync_cell)
    protected lateinit var datetimeSyncCellView: CustomCellView

    @ViewById(R.id.ble_connection_power_cell)
    lateinit var blePowerCellView: CustomCellView

    @ViewById(R.id.node_mode_cell)
    lateinit var nodeModeCellView: CustomCellView

    @ViewById(R.id.safe_mode_cell)
    lateinit var safeModeCellView: CustomCellView

    @ViewById(R.id.dock_mode_cell)
    protected lateinit var dockModeCellView: CustomCellView

    @ViewById(R.id.orphan_cell)
    protected lateinit var orphanCell: CustomCellView

    @ViewById(R.id.reachable_cell)
    protected lateinit var reachableCell: CustomCellView

    @ViewById(R.id.fake_rab_cell)
    protected lateinit var fakeRabCellView: CustomCellView

    @Bean
    protected lateinit var permissionsManager: PermissionsManager

    @Bean
    lateinit var scheduleAndScenesHelper: ScheduleAndScenesHelper

    @ViewById(R.id.scan_location)
    protected lateinit var scanLocation: CustomCellView

    lateinit var userMessage: UserMessage

    @Bean
    lateinit var session: AviOnSession

    @Bean
    lateinit var reclaimHelper: ReclaimHelper

    /**
     * Does nothing unless the account is a test account. It fills a dialog with the stored
     * connection timeout and bridge logic, and the OK listener receives both views so it can read
     * their edited values.
     */
    private fun bridgeSettings() {
        if (User.getInstance().credentials.isTestAccount) {
            val dialogLayout = LayoutInflater.from(activity).inflate(R.layout.bridge_settings_dialog, null)
            val builder = AlertDialog.Builder(activity)
            builder.setView(dialogLayout)

            val timeoutSetting = dialogLayout.findViewById<EditText>(R.id.connection_timeout)
            timeoutSetting.setText(User.getInstance().credentials.connectionTimeout.toString())

            // The picker index is the stored bridgeLogic value: 0 shows the first label and 1 the
            // second, so the stored value is expected to be 0 or 1.
            val bridgeLogic = dialogLayout.findViewById<NumberPicker>(R.id.bridge_logic_picker)
            bridgeLogic.minValue = 0
            bridgeLogic.maxValue = 1
            bridgeLogic.displayedValues = arrayOf("SBridge", "Original Bridge")
            bridgeLogic.value = User.getInstance().credentials.bridgeLogic

            // Because the dialog is not cancelable, it can only be closed through OK or Cancel,
            // never by tapping outside it or pressing back.
            builder
                    .setCancelable(false)
                    .setPositiveButton("OK", bridgeSettingsOkListener(timeoutSetting, bridgeLogic))
                    .setNegativeButton("Cancel", bridgeSettingsCancelListener)

            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * Registering here rather than in a view callback means ping replies are collected for the
     * whole fragment lifetime, until onDestroy unregisters.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        eventManager.register(this)
    }

    override fun onDestroy() {
        eventManager.unregister(this)
        super.onDestroy()
    }

    /**
     * Runs once the injected views exist, so every cell field is usable here. Cells the current
     * user may not use are set to GONE rather than left without handlers.
     */
    @AfterViews
    fun afterView() {
        aboutCellView.useBlackArrow()
        aboutCellView.setOnClickListener(aboutClickListener(this))
        tourCellView.useBlackArrow()
        tourCellView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                AviOnApplication.launchTour(activity)
            }
        })

        // Schedule repair feature
        if (permissionsManager.isScheduleRepairAvailable) {
            scheduleCheckupCellView.setVisibility(View.VISIBLE)
            scheduleCheckupCellView.useBlackArrow()
            scheduleCheckupCellView.setOnClickListener(scheduleCheckupClickListener(this))
        } else {
            scheduleCheckupCellView.setVisibility(View.GONE)
        }

        // The network status cell needs both the autoread permission and the read permission; if
        // either is missing it stays hidden.
        if (permissionsManager.isLocationStatusAutoreadAvailable && permissionsManager.isLocationStatusReadAvailable) {
            networkStatusCellView.setVisibility(View.VISIBLE)
            networkStatusCellView.setToggleStatus(User.getInstance().isNetworkStatusAck)
            networkStatusCellView.toggleSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    // Only a real touch changes the stored flag. Any other change to the switch is
                    // undone by reapplying the stored value, so the switch cannot drift from the
                    // saved setting. The same pattern is used by every toggle below.
                    if (buttonView.isPressed) {
                        User.getInstance().isNetworkStatusAck = isChecked
                        AviOnLogger.i(TAG, "Network status clicked, checked: $isChecked")
                        UserManager.saveCurrentUser()
                    } else {
                        networkStatusCellView.setToggleStatus(User.getInstance().isNetworkStatusAck)
                    }
                }
            })
        } else {
            networkStatusCellView.setVisibility(View.GONE)
        }

        if (permissionsManager.isBridgeSettingsAvailable) {
            bridgeSettingsCellView.useBlackArrow()
            bridgeSettingsCellView.setVisibility(View.VISIBLE)
            bridgeSettingsCellView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    bridgeSettings()
                }
            })
        } else {
            bridgeSettingsCellView.setVisibility(View.GONE)
        }

        if (permissionsManager.isDateTimeSyncAvailable) {
            datetimeSyncCellView.setVisibility(View.VISIBLE)
        } else {
            datetimeSyncCellView.setVisibility(View.GONE)
        }

        // This toggle and its listener are set up even when the cell is hidden, so the stored
        // value is applied either way.
        datetimeSyncCellView.setToggleStatus(User.getInstance().credentials.isDatetimeSyncAutoUpdate)
        datetimeSyncCellView.toggleSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (buttonView.isPressed) {
                    User.getInstance().credentials.isDatetimeSyncAutoUpdate = isChecked
                    UserManager.saveCurrentUser()
                } else {
                    datetimeSyncCellView.setToggleStatus(User.getInstance().credentials.isDatetimeSyncAutoUpdate)
                }
            }
        })

        // Shown only for accounts with the Installer capability. The cell shows the session's
        // current ttl as text.
        if (User.getInstance().credentials.hasCapability(Capability.Installer)) {
            ttlValueCellView.setVisibility(View.VISIBLE)
            ttlValueCellView.setHasArrow(true)
            ttlValueCellView.useBlackArrow()
            ttlValueCellView.setValue (session!!.ttl.toString())
            ttlValueCellView.setOnClickListener (ttlValueClickListener (this))
        } else {
            ttlValueCellView.setVisibility(View.GONE)
        }

        if (permissionsManager.isRemoteLoggingAvailable) {
            debuggerCellView.setVisibility(View.VISIBLE)
            debuggerCellView.setToggleStatus(User.getInstance().credentials.isLoggingActive)
            debuggerCellView.toggleSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (buttonView.isPressed) {
                        User.getInstance().credentials.isLoggingActive = isChecked
                        AviOnLogger.i(TAG, "Debugger clicked, logging active: " + User.getInstance().credentials.isLoggingActive())
                        UserManager.saveCurrentUser()
                    } else {
                        debuggerCellView.setToggleStatus(User.getInstance().credentials.isLoggingActive)
                    }
                }
            })
        } else {
            debuggerCellView.setVisibility(View.GONE)
        }

        // The rating cell needs both the test-account flag and the rating permission.
        if (User.getInstance().credentials.isAviOnTestAccount && permissionsManager.isRateAppAvailable) {
            rateCellView.setVisibility(View.VISIBLE)
            rateCellView.hideArrow()
            rateCellView.setOnClickListener(rateClickListener(this))
        } else {
            rateCellView.setVisibility(View.GONE)
        }

        if (User.getInstance().credentials.isAviOnTestAccount) {
            fakeRabCellView.setVisibility(View.VISIBLE)
            fakeRabCellView.setToggleStatus(User.getInstance().credentials.isFakeRabOnlineActive)
            fakeRabCellView.toggleSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (buttonView.isPressed) {
                        User.getInstance().credentials.isFakeRabOnlineActive = isChecked
                        AviOnLogger.i(TAG, "Fake rab clicked, is active: " + User.getInstance().credentials.isFakeRabOnlineActive())
                        UserManager.saveCurrentUser()

                        // Builds a placeholder Rab with avid 0 whose remote status follows the
                        // switch, then posts it as a status update so listeners react as if a real
                        // bridge had gone online or offline.
                        val fakeRab = Rab(0L)
                        fakeRab.ssid = "fake_network"
                        fakeRab.hardwareDescriptor.remoteStatus = if (isChecked) RemoteStatus.ONLINE else RemoteStatus.OFFLINE
                        eventManager.post(RabStatusUpdatedEvent(fakeRab))
                    } else {
                        fakeRabCellView.setToggleStatus(User.getInstance().credentials.isFakeRabOnlineActive)
                    }
                }
            })
        } else {
            fakeRabCellView.setVisibility(View.GONE)
        }

        if (User.getInstance().credentials.isAviOnTestAccount) {
            blePowerCellView.setVisibility(View.VISIBLE)
            blePowerCellView.hideArrow()
            blePowerCellView.setValue(getConnectionPowerDescription(User.getInstance().credentials.connectionPower))
            blePowerCellView.setOnClickListener(blePowerClickListener(this))
        } else {
            blePowerCellView.setVisibility(View.GONE)
        }

        if (permissionsManager.isConnectionTypeSettings) {
            nodeModeCellView.setVisibility(View.VISIBLE)
            nodeModeCellView.hideArrow()
            nodeModeCellView.setValue(getNodeModeDescription(User.getInstance().credentials.isNodeModeEnabled))
            nodeModeCellView.setOnClickListener(nodeModeClickListener(this))
        } else {
            nodeModeCellView.setVisibility(View.GONE)
        }

        if (User.getInstance().credentials.isAviOnTestAccount) {
            safeModeCellView.setVisibility(View.VISIBLE)
            safeModeCellView.hideArrow()
            safeModeCellView.setValue(getSafeModeDescription(User.getInstance().credentials.isSafeModeEnabled))
            safeModeCellView.setOnClickListener(safeModeClickListener(this))
        } else {
            safeModeCellView.setVisibility(View.GONE)
        }

        if (User.getInstance().credentials.isAviOnTestAccount) {
            dockModeCellView.setVisibility(View.VISIBLE)
            dockModeCellView.setToggleStatus(User.getInstance().credentials.isDockModeEnabled)
            dockModeCellView.toggleSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (buttonView.isPressed) {
                        User.getInstance().credentials.isDockModeEnabled = isChecked
                        AviOnLogger.i(TAG, "Dock mode clicked, is active: " + User.getInstance().credentials.isDockModeEnabled)
                        UserManager.saveCurrentUser()
                        // Keeping the screen on follows the new switch state immediately, as well
                        // as being saved for later.
                        ScreenUtils.keepScreenON(TAG, activity?.window, isChecked)
                    } else {
                        dockModeCellView.setToggleStatus(User.getInstance().credentials.isDockModeEnabled)
                    }
                }
            })
        } else {
            dockModeCellView.setVisibility(View.GONE)
        }

        if (User.getInstance().credentials.isAviOnTestAccount) {
            orphanCell.setVisibility(View.VISIBLE)
            orphanCell.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val bleService = aviOnApplication.bleService
                    // Pinging needs an active mesh; without one only a short toast is shown and no
                    // state is cleared.
                    if (bleService.isMeshActive) {
                        Toast.makeText(getContext(), "Please wait 5 seconds, finding orphans...", Toast.LENGTH_LONG).show()
                        // Both maps are cleared before the ping so the dialog five seconds later
                        // lists only replies to this ping.
                        this@SettingsFragment.orphans.clear()
                        this@SettingsFragment.orphansControl.clear()
                        aviOnApplication.bleService.ping(0, scanLocationPingCallback);
                        waitAndShowOrphans()
                    } else {
                        Toast.makeText(getContext(), "Need BLE mesh", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        } else {
            orphanCell.setVisibility(View.GONE)
        }

        if (User.getInstance().credentials.isAviOnTestAccount) {
            reachableCell.setVisibility(View.VISIBLE)
            reachableCell.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val bleService = aviOnApplication.bleService
                    if (bleService.isMeshActive) {
                        Toast.makeText(context, "Please wait 10 seconds, finding reachable devices...", Toast.LENGTH_LONG).show()
                        // Only the list of reachable avids is reset here. The dialog is built ten
                        // seconds later from whatever onEvent has added by then.
                        this@SettingsFragment.listReachable.clear()
                        aviOnApplication.bleService.ping(0, reachablePingCallback);
                        waitAndShowReachable()
                    } else {
                        Toast.makeText(getContext(), "Need BLE mesh", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        } else {
            reachableCell.setVisibility(View.GONE)
        }

        // With Halo branding the cell is hidden, but its listener is still attached.
        scanLocation.setVisibility(if (AviOnApplication.isHaloBranding()) View.GONE else View.VISIBLE)
        scanLocation.useBlackArrow()
        scanLocation.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // While a scan or restore is running, a tap only shows the matching progress
                // message, so overlapping scans cannot start.
                when (scanLocationStatus) {
                    SCAN_LOCATION_IDLE -> scanLocation()
                    SCAN_LOCATION_SCANNING -> userMessage.showScanningForMissingDevices()
                    SCAN_LOCATION_RESTORING -> userMessage.showRestoringPleaseWait()
                }
            }
        })
    }

    /*
     * Ping replies from devices missing in the current location are kept as orphans,
     * replies from devices of the location are kept as reachable
     */
    fun onEvent(event: AviOnBleDataEvent) {
        // The data must be non-empty before its first byte is read as a verb code. Any reply whose
        // first byte decodes to PING counts, whether or not a scan is running.
        if (event.getBleData().isNotEmpty() && (Verb.PING == Verb.fromCode(event.getBleData()[0]))) {
            AviOnLogger.v(TAG, "ping from avid: " + event.getBleTarget())
            val item = session!!.getCurrentLocation().findItem(event.getBleTarget())
            // An avid not found in the current location becomes an orphan only the first time it
            // replies, so its first parsed response is kept and the found event is logged once per
            // avid until the maps are cleared.
            if (!item.isPresent && !orphans.containsKey(event.getBleTarget())) {
                val pingResponse = PingResponseParser(event.getBleTarget(), Verb.PING, Noun.NONE, event.getBleData()).pingResponse
                orphans.put(event.getBleTarget(), pingResponse)
                AviOnApplication.logEvent(DeviceFoundEvent(DeviceFoundEvent.Trigger.MANUAL), activity)
            }

            // The same lookup is done again: a device that is in the location is recorded as
            // reachable, without duplicates.
            val itemReachable = session!!.getCurrentLocation().findItem(event.getBleTarget())
            if (itemReachable.isPresent && !listReachable.contains(event.getBleTarget())) {
                listReachable.add(event.getBleTarget())
            }
        }
    }

    /**
     * Hides the sort and add items that other screens put in the shared options menu.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val sortAll = menu.findItem(R.id.menu_sort)
        sortAll.isVisible = false

        val addDevice = menu.findItem(R.id.menu_add)
        addDevice.isVisible = false
    }

    /**
     * Runs the same ping as the orphan cell, but waitAndAddOrphans follows five seconds later to
     * reclaim the orphans instead of listing them. Without an active mesh the status stays idle
     * and a dialog explains why.
     */
    private fun scanLocation() {
        if(aviOnApplication.isMeshActive){
            scanLocationStatus = SCAN_LOCATION_SCANNING
            orphans.clear()
            orphansControl.clear()
            userMessage.showScanningForMissingDevices()
            aviOnApplication.bleService.ping(0, scanLocationPingCallback)
            waitAndAddOrphans()
        } else {
            activity?.let { ActionUnavailableDialog.show(it) }
        }
    }

    /**
     * Adding devices is refused while the BLE service is in safe mode. Otherwise the current
     * message is dismissed before the add-device screen opens.
     */
    private fun goToAddNewDevice() {
        if (session!!.getBluetoothLeService() != null && session!!.getBluetoothLeService().isOnSafeMode()) {
            userMessage.showSafeModeUnavailable()
            return
        }
        userMessage.dismiss()
        AddNewDeviceActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start()
    }

    /**
     * Called once per reclaim result. Only the last pending result, the one that empties
     * orphansControl, picks the final message and returns the status to idle.
     */
    private fun onOrphanRestored(added: String, unclaimed: Boolean, aviId: Long) {
        orphansControl.remove(aviId)
        if(orphansControl.isEmpty()) {
            // The names arrive as a string that starts with a separator. For example, ", Lamp,
            // Fan" becomes "Lamp, Fan".
            val addedDevices = added.removePrefix(", ")
            AviOnLogger.v(TAG, "Showing corresponding alert")
            // Unclaimed plus at least one name shows the reset-and-restored message. Names alone
            // show the restored message. No names shows the reset message. The two messages that
            // mention reset offer a way to add devices.
            if ((unclaimed) && (addedDevices.length > 0)) {
                userMessage.showDevicesResetAndRestored(addedDevices, object : View.OnClickListener {
                    override fun onClick(v: View) {
                        goToAddNewDevice()
                    }
                })
            } else if (addedDevices.length > 0) {
                userMessage.showDeviceRestored(addedDevices)
            } else {
                userMessage.showDeviceReset(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        goToAddNewDevice()
                    }
                })
            }
            this@SettingsFragment.scanLocationStatus = SCAN_LOCATION_IDLE
        }
    }

    /**
     * Called right after the ping and run on the UI thread five seconds later, giving replies time
     * to reach onEvent.
     */
    @UiThread(delay = 5000)
    open fun waitAndAddOrphans() {
        scanLocationStatus = SCAN_LOCATION_RESTORING
        var added = ""
        var unclaimed = false
        if (orphans.isNotEmpty()) {
            // Takes a copy so that removing entries as results come back does not change the map
            // this loop walks over.
            orphansControl = orphans.toMutableMap()
            userMessage.showRestoringPleaseWait()
            for (orphan in orphans) {
                // One reclaim is started for each orphan, using the vendor and product ids from
                // its ping reply. The callbacks share the local added and unclaimed variables, so
                // each one sees what earlier results have already stored in them.
                reclaimHelper.reclaim(orphan.key, orphan.value.getVendorId(), orphan.value.getProductId(),object : ReclaimHelper.Callback {
                    override fun onNotFound(){}

                    override fun onUnclaimed() {
                        AviOnLogger.v(TAG, "Device unclaimed")
                        unclaimed = true
                        // Once any orphan reports unclaimed, the flag stays true for every later
                        // result too.
                        onOrphanRestored(added, true, orphan.key)
                    }

                    override fun onReclaimed(item: Item) {
                        AviOnLogger.v(TAG, "Device reclaimed. Name: " + item.name)
                        // Example: if Lamp is reclaimed and then Fan, added becomes ", Lamp" and
                        // then ", Lamp, Fan". The last result passes the full string on.
                        added += ", " + item.name
                        onOrphanRestored(added, unclaimed, orphan.key)
                    }
                })
            }
        } else {
            // With no orphans the scan ends at once, and the no-devices message offers a retry
            // that starts a fresh scan.
            scanLocationStatus = SCAN_LOCATION_IDLE
            userMessage.showNoDevicesFound(object : View.OnClickListener {
                override fun onClick(v: View) {
                    userMessage.dismiss()
                    scanLocation()
                }
            })
        }
    }

    /**
     * Five seconds after the orphan cell's ping, lists the orphan avids as text. Tapping one
     * unclaims that device over BLE.
     */
    @UiThread(delay = 5000)
    open fun waitAndShowOrphans() {
        val builder = AlertDialog.Builder(getContext())
        builder.setTitle("Choose an item to unclaim it (orphan it's a claimed item that is not on your account anymore)")
        val listItems = orphans.map { it2 -> it2.key.toString() }
            .toTypedArray()


        builder.setItems(listItems) { dialog, item ->
            Toast.makeText(getContext(), "Selected avid: " + listItems [item], Toast.LENGTH_LONG).show()
            dialog.dismiss()
            // The tapped text is matched back to a key by its string form. Avids are unique, so
            // this finds the tapped avid, and the null check covers a map that has changed since
            // the list was built.
            val avid = orphans.keys.find { it.toString().equals(listItems[item]) }
            if (avid != null){
                aviOnApplication.bleService.unclaim(avid)
            }
        }

        val alert = builder.create()
        alert.show()
    }

    /**
     * Ten seconds after the reachable cell's ping, lists every device of the current location with
     * a marker showing whether it replied. The title names the device the BLE service last
     * connected through.
     */
    @UiThread(delay = 10000)
    open fun waitAndShowReachable() {
        val builder = AlertDialog.Builder(getContext())
        builder.setTitle("Reachable devices via: "+  aviOnApplication.bleService.lastConnectedDeviceMACAddress + " " + session.getConnectedDeviceName(aviOnApplication.bleService.lastConnectedDeviceMACAddress))
        val listItems = Lists.newArrayList<String>()
        for(device in this@SettingsFragment.session.getCurrentLocation().devices) {
            if (listReachable.contains(device.aviId)){
                // Reachable devices are inserted at index 0 and the rest appended. For location
                // devices A (reachable), B (not) and C (reachable), the list reads C, A, B.
                listItems.add(0, "\uD83D\uDCAA" + device.name)
            } else {
                listItems.add("❌" + device.name)
            }
        }

        // The names are copied into a CharSequence array because that is the type the dialog's
        // setItems takes.
        val listItems2 = listItems.map { it }.toTypedArray<CharSequence>()
        builder.setItems(listItems2, reachableItemClickListener)

        val alert = builder.create()
        alert.show()
    }

    /**
     * false maps to the local text and true to the alternative text.
     */
    fun getNodeModeDescription(value: Boolean): String{
        return if (!value) "Local Bluetooth" else "Alternative Bluetooth"
    }

    fun getSafeModeDescription(value: Boolean): String{
        return if (!value) "No safe mode is forced" else "Safe mode forced"
    }

    /**
     * Maps the stored power code to a label: 0, 1 and 2 have names, and any other value, such as 3
     * or -1, shows "-".
     */
    fun getConnectionPowerDescription(value: Int): String{
        return when(value) {
            0 -> "LOW_POWER"
            1 -> "BALANCED"
            2 -> "HIGH_POWER"
            else -> "-"
        }
    }

    /**
     * True only when both ids are nonzero. For example, productId 5 with vendorId 0 gives false.
     */
    private fun canAddAutomatically(response: PingMessageResponse): Boolean {
        return response.productId != 0 && response.vendorId != 0
    }

    companion object {
        internal const val SCHEDULE_CHECKUP_MIN_OVERLAY_TIME = 2500
        internal val TAG = SettingsFragment::class.java.simpleName

        /**
         * The three values scanLocationStatus moves through during a location scan.
         */
        const val SCAN_LOCATION_IDLE = 0
        const val SCAN_LOCATION_SCANNING = 1
        const val SCAN_LOCATION_RESTORING = 2
    }

    /**
     * Starts idle. scanLocation sets it to scanning, waitAndAddOrphans sets it to restoring, and
     * it returns to idle either when no orphans are found or when the last reclaim result arrives.
     */
    var scanLocationStatus = SCAN_LOCATION_IDLE
}
