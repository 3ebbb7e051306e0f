/*
 * Drives a screen that scans for nearby hardware, lets the user select found items and claims
 * them, reporting progress through an overlay dialog. Intents from the local broadcast manager and
 * from BluetoothLeServiceAction reach the five receivers, which pass each payload to the view
 * model. The view model calls back through the AddNewDeviceFragmentViewModelContext methods
 * (onClaimStart, onClaimUpdate, onClaimFinish, onScanFinishWithoutItems, refresh). Event-bus
 * events change the selection, cancel claims or react to connection changes. Receivers are
 * registered in onResume and unregistered in onPause, and a claim still running on pause or
 * disconnect is aborted.
 */
package com.alvafen.app.device.add

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.ListFragment

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnNotificationsCenter
import com.alvafen.app.PermissionsManager
import com.alvafen.app.ble.BluetoothLeService
import com.alvafen.app.ble.BluetoothLeServiceAction
import com.alvafen.app.changes.ChangesExecutor
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.common.PromptDialog
import com.alvafen.app.device.details.BaseControllersDetailsActivity
import com.alvafen.app.device.details.RabSettingsActivity_
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.rating.AppDataCollector
import com.alvafen.app.rating.AppDataManager
import com.alvafen.app.settings.activity.OperableItemSettingsActivity_
import com.alvafen.bus.AddNewItemEvent
import com.alvafen.bus.CancelClaimEvent
import com.alvafen.bus.ConnectionEvent
import com.alvafen.bus.DismissOverlayEvent
import com.alvafen.bus.NewRabFirmwareVersionEvent
import com.alvafen.bus.ShowOverlayEvent
import com.alvafen.domain.Controller
import com.alvafen.domain.Device
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.Item
import com.alvafen.domain.Rab
import com.alvafen.domain.User
import com.alvafen.event.EventManager
import com.alvafen.event.Subscriber
import com.alvafen.util.AviOnEditText
import com.alvafen.util.FontUtils
import com.alvafen.util.analytics.AvionEventStatus
import com.alvafen.util.analytics.ClaimingEvent
import com.alvafen.utilities.misc.KeyboardUtils
import com.google.common.collect.Lists
import com.savvyapps.togglebuttonlayout.ToggleButtonLayout

import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

@EFragment
open class AddNewDeviceFragment : ListFragment(), AddNewDeviceFragmentViewModelContext, Subscriber{

    /**
     * Registered in onActivityCreated and unregistered in onDetach, so the onEvent overloads
     * receive bus events only between those calls; launchItemScreen also posts through it.
     */
    private val eventManager = EventManager()
    @ViewById(android.R.id.list)
    lateinit var list: ListView
    @ViewById()
    lateinit var addButton: TextView
    @ViewById()
    lateinit var textSort: TextView
    @ViewById()
    lateinit var helpAc: TextView
    @ViewById()
    lateinit var infoAc: View
    @ViewById()
    lateinit var helpBattery: TextView
    @ViewById()
    lateinit var infoBattery: View
    @ViewById()
    lateinit var empty: View
    @ViewById()
    lateinit var toggleButtonLayout: ToggleButtonLayout
    @ViewById()
    lateinit var findingWake: TextView

    @Bean
    lateinit var aviOnNotificationsCenter: AviOnNotificationsCenter

    @Bean
    lateinit var overlayDialogHelper: OverlayDialogHelper

    /**
     * Set in refresh from whether the view model has any found items.
     */
    private var isAnyItem: Boolean = false
    /**
     * Flipped by AfterViewsSortListener; false means sort by name, true means sort by proximity.
     */
    internal var isProximitySortSelected: Boolean = false
    /**
     * True when the right toggle (battery) is chosen; it also forces single selection in the
     * AddNewItemEvent handler.
     */
    private var isBatteryFilterSelected: Boolean = false
    /**
     * Set by onScanFinishWithoutItems and reset by refresh once items appear; it is only read for
     * logging.
     */
    private var scanFinishedEmpty = false

    @Bean
    lateinit var addNewDeviceAdapter: AddNewDeviceAdapter

    @Bean
    lateinit var viewModel: AddNewDeviceFragmentViewModel

    @Bean
    lateinit var appDataManager: AppDataManager

    @Bean
    lateinit var appDataCollector: AppDataCollector

    @Bean
    lateinit var permissionsManager: PermissionsManager


    /**
     * Fills the shared "sort by" format string with the proximity or name label, matching
     * isProximitySortSelected.
     */
    internal fun configureSort() {
        if (isProximitySortSelected) {
            textSort.text = resources.getString(R.string.sort_by_text,
                    resources.getString(R.string.sort_proximity_caps))
        } else {
            textSort.text = resources.getString(R.string.sort_by_text, resources.getString(R.string.sort_name_caps))
        }
    }

    /**
     * Picks the destination screen from typeTag: controller details, RAB settings, or
     * operable-item settings for anything else. Before opening the RAB screen it queues the
     * Wi-Fi-not-configured notification and posts a firmware event for the same aviId. The view
     * model is restarted afterwards in every branch.
     */
    internal fun launchItemScreen(item: Item) {
        if (Item.Tag.CONTROLLER == item.typeTag) {
            BaseControllersDetailsActivity.startControllersDetails(activity, item as Controller)
        } else if (Item.Tag.RAB == item.typeTag) {
            aviOnNotificationsCenter.createWifiNotConfiguredLocalNotification(item.aviId)
            eventManager.post(NewRabFirmwareVersionEvent(item.aviId))
            RabSettingsActivity_.intent(activity).locator(item.locator).start()
        } else {
            OperableItemSettingsActivity_.intent(activity).locator((item as Device).locator).start()
        }
        viewModel.restart()
    }

    /**
     * Changes the panels only when the view model has found nothing; once items exist the current
     * visibility is left as it is. With no items, the battery filter shows the wake hint and
     * battery help, and the AC filter shows the scanning text and AC help.
     */
    private fun showAcOrBatteryInfo() {
        AviOnLogger.d(TAG, "showAcOrBatteryInfo, empty scan: " + scanFinishedEmpty)
        if (viewModel.itemsFoundsSize == 0) {
            if (isBatteryFilterSelected) {
                findingWake.text = resources.getString(R.string.claim_wake)
                infoAc.visibility = View.GONE
                infoBattery.visibility = View.VISIBLE
            } else {
                findingWake.text = resources.getString(R.string.claim_scanning)
                infoAc.visibility = View.VISIBLE
                infoBattery.visibility = View.GONE
            }
        }
    }

    @AfterViews
    fun afterViews() {
        // Multiple choice allows several rows to be checked; with itemsCanFocus off, row clicks
        // reach the list instead of inner views.
        list.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
        list.itemsCanFocus = false

        helpAc.text = Html.fromHtml(getString(R.string.claim_no_item_help_ac))
        helpBattery.text = Html.fromHtml(getString(R.string.claim_no_item_help_battery))

        // With no items the empty view is shown, and tapping it starts a new scan.
        listView.emptyView = empty
        listView.emptyView.setOnClickListener { v -> viewModel.restartScan() }

        // Starts on the left (AC) toggle, which matches the default false value of
        // isBatteryFilterSelected.
        toggleButtonLayout.setToggled(R.id.toggle_left, true)

        // Only the right toggle counts as battery; any other toggle id selects the AC filter. The
        // flag is also passed to the view model.
        toggleButtonLayout.onToggledListener = { _, toggle, _ ->
            isBatteryFilterSelected = toggle.id == R.id.toggle_right
            viewModel.setSelectedFilter(
                    if (!isBatteryFilterSelected) AddNewDeviceFragmentViewModel.PowerFilter.AC else AddNewDeviceFragmentViewModel.PowerFilter.BATTERY,
                    isBatteryFilterSelected)
        }

        // Scanning is cancelled before claim starts; if the view model is not ready, only a toast
        // is shown.
        addButton.setOnClickListener { v ->
            if (viewModel.isReadyForClaiming) {
                viewModel.cancelScan()
                viewModel.claim()
            } else {
                Toast.makeText(activity, R.string.claim_no_item_selected, Toast.LENGTH_SHORT).show()
            }
        }

        configureSort()
        textSort.setOnClickListener( AfterViewsSortListener(this))
        showAcOrBatteryInfo()
        FontUtils.applyFont(findingWake, FontUtils.Fonts.LIGHT)
    }

    /**
     * Forwards each device-discovery broadcast's extras to the view model.
     */
    private val discoverReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            viewModel.onDiscover(intent.extras)
        }
    }

    /**
     * Registered for ChangesExecutor.MODEL_UPDATED in onResume.
     */
    private val createDeviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            AviOnLogger.d(TAG, "createDeviceReceiver")
            viewModel.onCreate(intent.extras)
        }
    }

    /**
     * Registered for ChangesExecutor.NO_CHANGES_APPLIED in onResume.
     */
    private val createDeviceErrorReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            AviOnLogger.d(TAG, "createDeviceErrorReceiver")
            viewModel.onCreateError(intent.extras)
        }
    }

    private val claimReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            AviOnLogger.d(TAG, "claimReceiver")
            viewModel.onClaim(intent.extras)
        }
    }

    /**
     * Fires on the BLE service timeout action and needs no extras.
     */
    private val claimTimeOutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            AviOnLogger.d(TAG, "csr claimTimeOutReceiver")
            viewModel.onClaimTimeout()
        }
    }

    /**
     * Reads the service from the application singleton on each access instead of caching it.
     */
    protected val bleService: BluetoothLeService
        get() {
            val instance = AviOnApplication.getInstance()
            return instance.bleService
        }

    /**
     * Runs off the UI thread because it saves app data. It increments the claiming-error counter,
     * resets the connection count and date, then saves.
     */
    @Background
    protected open fun incrementErrorCount() {
        appDataCollector!!.increaseClaimingErrors()
        appDataCollector!!.resetConnectionsAndDate()
        appDataManager!!.save(appDataCollector!!.appData)
    }

    /**
     * Runs after bean injection and before views exist. It hands this fragment to the view model
     * as its context and attaches the adapter with the current items and no selection.
     */
    @AfterInject
    protected fun initAuth() {
        viewModel.initialize(this)
        addNewDeviceAdapter.setItems(viewModel.descriptorables, null)
        setListAdapter(addNewDeviceAdapter)
    }

    /**
     * Registration here pairs with the unregister in onDetach.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
        eventManager.register(this)
    }

    /**
     * One item and more than one item take different paths. A single successful item dismisses the
     * overlay and then opens that item's screen; a single failure shows the fail state for one
     * item. For several items, with 2 OK and 1 failed, totalOk=2 and totalError=1: a
     * partial-success dialog, an error count increment and a restart. If all 3 fail, the fail
     * dialog gets 3. If none fail, the success dialog stays and there is no restart.
     */
    override fun onClaimFinish(itemsToClaim: Set<ItemToClaim<*>>) {
        AviOnLogger.d(TAG, "onClaimFinish, itemsToClaim size: " + itemsToClaim.size)
        if (itemsToClaim.size == 1) {
            val claimed = itemsToClaim.iterator().next()
            if (ClaimStatus.CLAIM_OK == claimed.claimStatus) {
                AviOnApplication.logEvent(ClaimingEvent(AvionEventStatus.OK, itemsToClaim.size),
                        activity)
                val newItem = claimed.item
                // The callback runs only once the dialog is hidden, so the item screen opens after
                // the overlay is gone.
                publishProgress(false, object : OverlayDialogHelper.DialogCallback() {
                    override fun onFinish() {
                        // Prompt for device name just for a test role
                        if (User.getInstance().credentials.isAviOnTestAccount) {
                            // Without a context the edit text stays null, and the null-safe calls
                            // below then skip setting hint and text.
                            val txtUrl = context?.let { AviOnEditText(it) }
                            txtUrl?.setHint(newItem.name)
                            txtUrl?.setText(newItem.name, TextView.BufferType.EDITABLE)
                            val promptDialog = PromptDialog()
                            promptDialog.isCancelable = false
                            // i == -1 is DialogInterface.BUTTON_POSITIVE. Positive with empty text
                            // keeps the hint (the current name), positive with text uses the typed
                            // value, and any other button uses the hint.
                            promptDialog.configureOkCustomView("Set name for your device (test role only! \uD83D\uDC7B)", txtUrl, DialogInterface.OnClickListener { di, i ->
                                val enteredName = if (-1 == i) if (txtUrl?.text?.toString() == "") txtUrl?.hint?.toString() else
                                    txtUrl?.text
                                else
                                    txtUrl?.hint
                                newItem.name = enteredName.toString()
                                KeyboardUtils.dismissKeyboard(context, txtUrl)
                                launchItemScreen(newItem)
                            })
                            // The dialog is shown before the keyboard is requested so the edit
                            // text is in a visible window.
                            promptDialog.show(fragmentManager!!, TAG)
                            KeyboardUtils.showKeyboard(context, txtUrl)
                        } else {
                            launchItemScreen(newItem)
                        }
                    }
                })
            } else {
                AviOnApplication.logEvent(ClaimingEvent(AvionEventStatus.ERROR, 0, itemsToClaim.size),
                        activity)
                // A failure in the single-item path always reports one failed item.
                overlayDialogHelper!!.updateClaimingDialogToFail(1)
                AviOnLogger.d(TAG, "onClaimFinish, Claim error for: " + claimed.item.name + " - cause: "
                        + claimed.claimStatus.toString())
                incrementErrorCount()
                viewModel.restart()
            }
        } else {
            var totalOk = 0
            var totalError = 0
            var anyError = false
            for (i in itemsToClaim) {
                if (ClaimStatus.CLAIM_OK == i.claimStatus) {
                    // Successfully claimed items are removed from the pending map by uuid, so a
                    // restart does not offer them again.
                    viewModel.itemsForClaiming.remove((i.item as HardwareDescriptorable).uuid)
                    totalOk++
                } else {
                    totalError++
                    anyError = true
                }
            }
            AviOnLogger.d(TAG, "onClaimFinish, totalOk: $totalOk - totalError: $totalError")
            if (anyError) {
                AviOnApplication.logEvent(
                        ClaimingEvent(AvionEventStatus.ERROR, totalOk, totalError), activity)
                incrementErrorCount()
                if (totalOk > 0) { // partial error
                    overlayDialogHelper!!.updateMultipleClaimingDialogToPartialSuccess(totalOk, totalError)
                } else { // full error
                    overlayDialogHelper!!.updateClaimingDialogToFail(totalError)
                }
                viewModel.restart()
            } else {
                AviOnApplication.logEvent(ClaimingEvent(AvionEventStatus.OK, totalOk,
                        totalError), activity)
                overlayDialogHelper!!.updateMultipleClaimingDialogToSuccess()
            }
            // All items from this round are deselected after the current selection is cleared,
            // whatever their outcome.
            viewModel.clearSelectedItems()
            viewModel.updateSelectedItems(itemsToClaim.toList(), false)
        }
    }

    override fun onClaimStart(itemsToClaim: Set<ItemToClaim<*>>) {
        // Shows the claiming overlay sized to the current selection count.
        publishProgress(true, null)
    }

    override fun onClaimUpdate(currentItem: Int) {
        AviOnLogger.d(TAG, "onClaimUpdate current item: " + currentItem)
        // With one selected item the overlay keeps its initial text.
        if (viewModel.selectedItems.size > 1) { // Update text only if more than one item was selected
            overlayDialogHelper!!.updateProgressText(currentItem)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The permission check receives the item being claimed, or null when none is set.
        val item = if (viewModel.itemToClaim != null) viewModel.itemToClaim?.item else null
        if (permissionsManager!!.isClaimingAvailable(item)) {
            inflater.inflate(com.alvafen.R.menu.activity_new_device_list, menu)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.list_add_new_device, container, false)
    }

    /**
     * Stops scanning and bus delivery once the fragment leaves its activity.
     */
    override fun onDetach() {
        super.onDetach()
        viewModel.cancelScan()
        eventManager.unregister(this)
    }

    /**
     * Restarts scanning by cancelling the current scan and then calling scan(true).
     */
    fun onEvent(event: ShowOverlayEvent) {
        viewModel.cancelScan()
        viewModel.scan(true)
    }

    /**
     * Select-all selects every item in the view model and then refreshes the list and button
     * label.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            com.alvafen.R.id.menu_select_all -> {
                viewModel.selectAllItems()
                refresh()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Pauses scanning and unregisters all five receivers through the local broadcast manager.
     */
    override fun onPause() {
        viewModel.scan(false)
        AviOnLogger.d(TAG, "onPause claiming: " + viewModel.claiming)
        val context = context
        if (context != null) {
            AviOnLogger.d(TAG, "LocalBroadcastManager & BluetoothLeServiceAction unregister onPause")
            LocalBroadcastManager.getInstance(context).unregisterReceiver(createDeviceReceiver)
            LocalBroadcastManager.getInstance(context).unregisterReceiver(createDeviceErrorReceiver)
            LocalBroadcastManager.getInstance(context).unregisterReceiver(discoverReceiver)
            LocalBroadcastManager.getInstance(context).unregisterReceiver(claimReceiver)
            LocalBroadcastManager.getInstance(context).unregisterReceiver(claimTimeOutReceiver)
        }
        // A claim still running when the screen pauses is aborted and cancelled.
        if (viewModel.claiming) {
            viewModel.abortCurrentItemAndCancel()
        }
        super.onPause()
    }

    /**
     * Select-all stays hidden even when the menu is inflated.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val selectAllMenuItem = menu.findItem(R.id.menu_select_all)
        // Keep the select all option hidden
        selectAllMenuItem?.setVisible(false)
    }

    /**
     * The view model restarts only when no claim is running, so resuming mid-claim does not reset
     * it.
     */
    override fun onResume() {
        super.onResume()
        AviOnLogger.d(TAG, "onResume claiming: " + viewModel.claiming)
        if (!viewModel.claiming) {
            viewModel.restart()
        }
        val context = context
        if (context != null) {
            AviOnLogger.d(TAG, "LocalBroadcastManager register on context onResume")
            LocalBroadcastManager.getInstance(context).registerReceiver(createDeviceReceiver,
                    IntentFilter(ChangesExecutor.MODEL_UPDATED))
            LocalBroadcastManager.getInstance(context).registerReceiver(createDeviceErrorReceiver,
                    IntentFilter(ChangesExecutor.NO_CHANGES_APPLIED))
        }
        val activity = activity
        if (activity != null) {
            AviOnLogger.d(TAG, "BluetoothLeServiceAction register on activity onResume")
            // Discovery, claim and timeout come from BLE service actions registered on the
            // activity, not on the local broadcast context.
            BluetoothLeServiceAction.ON_DEVICE_DISCOVERED.register(activity, discoverReceiver)
            BluetoothLeServiceAction.ON_CLAIMED.register(activity, claimReceiver)
            BluetoothLeServiceAction.ON_TIMEOUT.register(activity, claimTimeOutReceiver)
        }
    }

    @UiThread
    override fun onScanFinishWithoutItems() {
        AviOnLogger.d(TAG, "onScanFinishWithoutItems")
        scanFinishedEmpty = true
        refresh()
    }

    /**
     * Holds the fragment so one click toggles the sort mode, re-sorts the view model's items and
     * updates the label.
     */
    private class AfterViewsSortListener(private val fragment: AddNewDeviceFragment) : View.OnClickListener {

        override fun onClick(v: View) {
            fragment.run {
                isProximitySortSelected = !isProximitySortSelected
                viewModel.sortItems(isProximitySortSelected)
                configureSort()
            }
        }
    }

    /**
     * Does nothing unless the host is an available AuthorizedAviOnActivity. Showing always opens
     * the multi-claim dialog with the selection count. Hiding happens only for a single selection,
     * so with several items the dialog stays for onClaimFinish to update.
     */
    @UiThread
    protected open fun publishProgress(show: Boolean, callback: OverlayDialogHelper.DialogCallback?) {
        val activity = activity
        if (activity is AuthorizedAviOnActivity && activity.isAvailable) {
            if (show) {
                overlayDialogHelper!!.showMultipleClaimingDialog(fragmentManager, viewModel.selectedItems.size)
            } else if (viewModel.selectedItems.size == 1) {
                // Dismiss the dialog only for single claiming
                overlayDialogHelper!!.hideDialog(callback)
            }
        }
    }

    /**
     * Returns early once detached. Example with 2 selected: the button reads the add label
     * followed by " (2)", and with none only the label. It then reloads the adapter, invalidates
     * the options menu and re-evaluates the help panels.
     */
    @UiThread
    override fun refresh() {
        if (isDetached) return
        val addText = resources.getText(R.string.claim_add_caps) as String
        val addText2 = "$addText (${viewModel.selectedDescriptorables.size})"
        if (viewModel.selectedDescriptorables.isEmpty()) {
            addButton.text = addText
        } else {
            addButton.text = addText2
        }
        val descriptorables = viewModel.descriptorables
        addNewDeviceAdapter.setItems(descriptorables, viewModel.selectedDescriptorables)
        addNewDeviceAdapter.notifyDataSetChanged()
        isAnyItem = !viewModel.founds.isEmpty()
        if (isAnyItem) {
            scanFinishedEmpty = false
        }
        val activity = activity
        if (activity != null) {
            activity.invalidateOptionsMenu()
        }
        showAcOrBatteryInfo()
    }

    @UiThread
    protected open fun showMessage(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows the success state on the overlay 5000 ms after the call, on the UI thread.
     */
    @UiThread(delay = 5000)
    open fun showdialogok() {
        overlayDialogHelper.updateMultipleClaimingDialogToSuccess()
    }

    /**
     * After 10000 ms, shows partial success with fixed counts of 3 succeeded and 1 failed.
     */
    @UiThread(delay = 10000)
    open fun showdialogpartialok() {
        overlayDialogHelper.updateMultipleClaimingDialogToPartialSuccess(3, 1)
    }

    /**
     * When multiple claiming is not permitted, or the battery filter is on, the selection is
     * cleared first so at most one item stays selected.
     */
    fun onEvent(event: AddNewItemEvent) {
        AviOnLogger.d(TAG, "AddNewItemEvent received, HardwareDescriptorable: "
                + event.hardwareDescriptorable.name
                + " selected: " + event.isSelected)
        val hardwareDescriptorable = event.hardwareDescriptorable
        if (!permissionsManager!!.isMultipleClaimingAvailable() || isBatteryFilterSelected) {
            viewModel.clearSelectedItems()
        }

        // Device, Controller and Rab are wrapped as DISCOVERED with their MAC address; any other
        // type gives null and leaves the selection unchanged.
        val descriptorableToClaim  = when (hardwareDescriptorable){
            is Device -> ItemToClaim(hardwareDescriptorable, ClaimStatus.DISCOVERED, (hardwareDescriptorable.hardwareDescriptor.macAddress))
            is Controller -> ItemToClaim(hardwareDescriptorable, ClaimStatus.DISCOVERED, (hardwareDescriptorable.hardwareDescriptor.macAddress))
            is Rab -> ItemToClaim(hardwareDescriptorable, ClaimStatus.DISCOVERED, (hardwareDescriptorable.hardwareDescriptor.macAddress))
            else -> null
        }

        if(descriptorableToClaim != null) {
            val setSelectedDevices = Lists.newArrayList(descriptorableToClaim!!)
            viewModel.updateSelectedItems(setSelectedDevices, event.isSelected)
        }
        // Refresh runs even when nothing was wrapped, so the list and button label always match
        // the view model.
        refresh()
    }

    /**
     * Hides the overlay with no callback, so no follow-up screen opens.
     */
    fun onEvent(event: DismissOverlayEvent) {
        AviOnLogger.d(TAG, "DismissOverlayEvent received")
        if (overlayDialogHelper != null) {
            overlayDialogHelper!!.hideDialog(null)
        }
    }

    /**
     * Only raises a flag on the view model; the claim stops wherever the view model checks it.
     */
    fun onEvent(event: CancelClaimEvent) {
        AviOnLogger.d(TAG, "CancelClaimEvent received")
        viewModel.cancelRequested = true
    }


    /**
     * Reconnecting restarts the view model unless a claim is running; disconnecting aborts a
     * running claim and otherwise does nothing.
     */
    fun onEvent(event: ConnectionEvent) {
        AviOnLogger.d(TAG, "ConnectionEvent received connected: "
                + event.isConnected + ", claming: " + viewModel.claiming)
        if (event.isConnected) {
            if (!viewModel.claiming) {
                viewModel.restart()
            }
        } else {
            if (viewModel.claiming) {
                viewModel.abortCurrentItemAndCancel()
            }
        }
    }

    companion object {

        /**
         * Used as the log tag and as the prompt dialog's fragment tag.
         */
        internal val TAG = AddNewDeviceFragment::class.java.simpleName
    }
}
