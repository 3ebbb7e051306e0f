/*
 * Builds and runs the settings screen for a device, group or scene. It lays out control sections
 * from the feature lists the view model reports, wires each control's LiveData to handler methods
 * that feed values back to the view model, and handles power, removal, unclaim, device info and
 * menu actions. onCreate binds the layout first. onStart registers the broadcast receivers and the
 * event bus and then calls configureActivity, which rebuilds the view models and, for groups or
 * the first load, the whole screen. onStop undoes the registrations. Group removal runs from
 * remove() to the dialog onClick and ends through a broadcast receiver or a timeout, both of which
 * finish the activity.
 */
package com.alvafen.app.settings.activity

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.common.DiagnoseTool
import com.alvafen.app.common.HardwareDescriptorUtils
import com.alvafen.app.common.InfoDialog
import com.alvafen.app.common.OverlayDialog
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.common.PresetManager
import com.alvafen.app.common.PresetType
import com.alvafen.app.common.PromptDialog
import com.alvafen.app.common.SettingsHeader
import com.alvafen.app.common.ThrottledCommand
import com.alvafen.app.common.UnclaimInterface
import com.alvafen.app.device.details.TrimmingViewModel
import com.alvafen.app.device.schedule.ScheduleRepairLauncher
import com.alvafen.app.group.GroupRepairLauncher
import com.alvafen.app.settings.common.GroupStatusSectionComponent
import com.alvafen.app.settings.common.LumenPresetSectionComponent
import com.alvafen.app.settings.common.SpeakerSettingsComponent
import com.alvafen.app.settings.router.Router
import com.alvafen.app.settings.viewmodel.OnDateTimeUpdateEvent
import com.alvafen.app.settings.viewmodel.OperableItemSettingsViewModel
import com.alvafen.app.settings.viewmodel.SettingsViewModel
import com.alvafen.app.settings.viewmodel.SettingsViewModel.ScreenFeatures
import com.alvafen.databinding.ActivitySettingsBinding
import com.alvafen.domain.Group
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.Item
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.OperableItem
import com.alvafen.event.Subscriber
import java.util.ArrayList
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import android.widget.Toast
import com.alvafen.app.ble.BluetoothLeService
import com.alvafen.app.common.CompleteDimming
import com.alvafen.app.device.details.CompletePresetsView.COLOR_MODE
import com.alvafen.app.device.details.TrimmingActivity_
import com.alvafen.app.settings.common.CandlelightComponent
import com.alvafen.app.settings.common.OperableItemMenuButton
import com.alvafen.app.settings.common.TrimSectionComponent
import com.alvafen.app.settings.model.MenuAction
import com.alvafen.util.CustomSeekBar.DIM_MODE
import com.alvafen.util.HaloUtils
import com.alvafen.util.showHaloDownloadDialog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import android.annotation.SuppressLint
import android.app.Activity
import com.alvafen.app.PermissionsManager
import com.alvafen.app.common.ActionUnavailableDialog
import com.alvafen.app.common.ViewModel
import com.alvafen.app.device.test.SendTestMessageActivity_
import com.alvafen.app.settings.model.CandlelightViewDataItem
import com.alvafen.app.settings.model.DimmingViewDataItem
import com.alvafen.app.settings.model.GroupAction
import com.alvafen.app.settings.model.ItemViewData
import com.alvafen.app.settings.model.LumenPresetAction
import com.alvafen.app.settings.model.PresetAction
import com.alvafen.app.settings.model.PresetViewDataItem
import com.alvafen.app.settings.model.SceneAction
import com.alvafen.app.settings.model.SpeakerViewDataItem
import com.alvafen.app.settings.model.TrimViewDataItem
import com.alvafen.domain.Device
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.androidannotations.annotations.UiThread
import androidx.lifecycle.MutableLiveData
import com.alvafen.app.ble.BluetoothLeServiceActionParam
import com.alvafen.app.changes.ChangesExecutor
import com.alvafen.app.settings.common.PresetSectionComponent
import com.alvafen.app.settings.viewmodel.GroupSettingsViewModel
import com.alvafen.app.settings.viewmodel.SceneSettingsViewModel
import com.alvafen.rest.PushChanges
import android.widget.TextView
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.common.CurrentSettingsComponent
import com.alvafen.app.common.InfoDialog_
import com.alvafen.app.help.HelpDialog
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.util.DateUtils
import android.os.Bundle
import android.view.Menu
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.alvafen.app.common.OverlayDialog_
import com.alvafen.app.ota.OTAHelper
import com.alvafen.bus.DiagnoseToolEvent
import com.alvafen.bus.SyncInfoEvent
import com.alvafen.utilities.NavigationUtils
import org.androidannotations.annotations.Click
import android.content.IntentFilter
import android.view.MenuItem
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alvafen.app.ble.BluetoothLeServiceAction
import com.alvafen.app.device.details.SnifferActivity_
import com.alvafen.app.device.list.CloneConfigurationActivity_
import com.alvafen.app.device.list.CloneConfigurationViewModel
import com.alvafen.bus.UpdatedModelEvent
import com.alvafen.domain.Capability
import com.alvafen.domain.Controller
import com.alvafen.domain.User
import com.alvafen.utilities.misc.KeyboardUtils
import com.alvafen.app.ble.response.SpeakerModeMessageResponse
import com.alvafen.app.ble.response.event.ColorChangedEvent
import com.alvafen.app.ble.response.event.ReadDimmingEvent
import com.alvafen.app.common.ConfirmationDialog
import com.alvafen.bus.BluetoothManagerEvent
import com.alvafen.bus.ConnectionEvent
import com.alvafen.bus.DismissOverlayEvent
import com.alvafen.bus.RefreshInfoEvent
import com.alvafen.bus.RetryEvent
import com.alvafen.bus.SceneEditEvent
import com.alvafen.bus.SceneExecutedEvent
import com.alvafen.bus.UpdatedOperationEvent
import com.alvafen.util.ScreenUtils

/**
 * The activity is also the unclaim callback (UnclaimInterface), the click listener of the remove
 * confirmation dialog, an event bus subscriber and the date/time listener for the info dialog.
 */
@Suppress("MemberVisibilityCanPrivate")

@EActivity
open class OperableItemSettingsActivity : ItemSettingsActivity(), UnclaimInterface,
    DialogInterface.OnClickListener, Subscriber, OnDateTimeUpdateEvent {

    /**
     * Locator of the item being edited, read from the extra with this explicit key; initViewModels
     * passes it, together with sceneLocator, to SettingsViewModel.build.
     */
    @Extra("com.alvafen.app.device.details.DEVICE")
    protected lateinit var locator: ItemLocator
  /**
   * Optional second locator, passed unchanged to SettingsViewModel.build; it stays null when the
   * extra is absent.
   */
  @JvmField
  @Extra
  var sceneLocator: ItemLocator? = null

    /**
     * Injected as a bean but replaced by SettingsViewModel.build on every initViewModels call. The
     * casts to OperableItemSettingsViewModel, GroupSettingsViewModel and SceneSettingsViewModel
     * throughout the class assume the subtype that build returned for the item's kind.
     */
    @Bean
    lateinit var viewModel: SettingsViewModel
    /**
     * Replaced in initViewModels by an instance from TrimmingViewModelFactory. Its state drives
     * the saving overlay through handleTrimmingState, and updateLumenPreset sends high-trim levels
     * through it.
     */
    @Bean
    lateinit var trimmingViewModel: TrimmingViewModel

    /**
     * Shows and updates the generic saving, saved and error overlays, and is the fallback that
     * dismissOverlay hides when no unclaim overlay is held.
     */
    @Bean
    protected lateinit var overlayDialogHelper: OverlayDialogHelper
    /**
     * While true, onUnClaimCompleted neither dismisses the overlay nor navigates away.
     */
    var deviceDeletedFromCheck: Boolean = false

    /**
     * Queried by checkContainPresets for the HSLCCT presets of each product.
     */
    private var presetManager = PresetManager()
    /**
     * Assigned only by the SPEAKER branch of createElement or by sceneSelected. Any speaker
     * handler that runs before either of them throws UninitializedPropertyAccessException.
     */
    private lateinit var speakerSettingsView: SpeakerSettingsComponent
    /**
     * Holds the unclaim overlay created by onDeviceUnclaimProcess or
     * onBatteryDeviceUnclaimProcess, so dismissOverlay can close that exact instance and clear the
     * reference.
     */
    private var overlayDialog: OverlayDialog? = null

    /**
     * Set by showCompleteInfo. While it is true, favorite clicks in the header are ignored.
     */
    private var showingInfoView: Boolean = false
    /**
     * Gates the full screen rebuild for devices in configureActivity. onPause and ConnectionEvent
     * clear it, so the next configureActivity rebuilds even a device screen.
     */
    private var dataLoaded: Boolean = false
    /**
     * Set by remove() only for groups. onClick reads it to choose group removal over scene
     * removal, and the negative button clears it.
     */
    private var removingGroup = false

    private var infoDialog: InfoDialog? = null
    private var progressDialog: ProgressDialog? = null
    private var unclaimFailDialog: PromptDialog? = null

    /**
     * Wraps toggleFavorite with ThrottledCommand.create(1000), so rapid header taps do not queue
     * one toggle each.
     */
    internal val favoritesThrottler = ThrottledCommand.create(1000)
    /**
     * Kept as fields so that BluetoothManagerEvent can later enable the lumen section and show or
     * hide the group status section.
     */
    private var lumenPresetSectionView: LumenPresetSectionComponent? = null
    private var groupStatusSectionView: GroupStatusSectionComponent? = null

    @Bean
    lateinit var diagnoseTool: DiagnoseTool

    @Bean
    lateinit var groupRepairLauncher: GroupRepairLauncher

    @Bean
    lateinit var scheduleRepairLauncher: ScheduleRepairLauncher

    @Bean
    lateinit var router: Router
    /**
     * Set true in onClick once a group removal is confirmed. Both removal receivers ignore their
     * broadcasts until it is set, so updates that arrive before confirmation do not finish the
     * screen.
     */
    private var groupRemoved: Boolean = false
    /**
     * The last high-dim level sent while the mesh was active; RetryEvent resends it through
     * updateLumenPreset. It is 255 until the first lumen preset is applied.
     */
    private var lumenHighDimToRetry: Int = 255

    private lateinit var binding: ActivitySettingsBinding
    /**
     * True only between onResume and onPause; unclaimFail shows its prompt only while it is true,
     * so the dialog is not shown while the activity is paused.
     */
    private var canShowDialogs: Boolean = false
    /**
     * Fragment tag of the remove confirmation dialog shown by remove().
     */
    private val REMOVE_TAG = "com.alvafen.app.group.REMOVE"
    /**
     * Slider maxima passed to CompleteDimming.setMode with a minimum of 0: saturation and
     * R/G/B/W/dimming span 0..255 and hue spans 0..359.
     */
    private val SATURATION_VAL_MAX = 255
    private val DIMMING_VAL_MAX = 255
    private val HUE_VAL_MAX = 359
    private val REMOVE_TIMEOUT = 15000
    /**
     * Timer for server-side group removal: removeGroupFromServer posts removeGroupTimeoutError on
     * it, and onGroupRemoved cancels it when a DELETE change arrives.
     */
    private val removeTimeout = ThrottledCommand.create(15000)

    /**
     * Registered in onStart for ON_GROUP_UPDATED; every broadcast reports the current item to the
     * changes service, whatever group the intent refers to.
     */
    private val groupUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            AviOnApplication.getInstance().changesService.itemUpdated(viewModel.item)
        }
    }

    /**
     * Registered in onStart for ON_GROUP_REMOVED; this is the Bluetooth path of group removal,
     * active only after the user has confirmed it.
     */
    private val onGroupRemovedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (groupRemoved) {
                onGroupRemovedBLE(intent)
            }
        }
    }

    /**
     * Registered with LocalBroadcastManager for ChangesExecutor.MODEL_UPDATED; this is the server
     * path of group removal, active only after confirmation.
     */
    private val changesBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (groupRemoved) {
                onGroupRemoved(intent)
            }

        }
    }

    /**
     * Tells whether HSLCCT presets exist for the item's hardware. For a device, the product must
     * have at least one. For a group, every member must have some: with two members where one
     * product has none, the result is false. An empty group returns true because hasPresets starts
     * true and the loop never runs. Any other item kind returns false.
     */
    private fun checkContainPresets(
        item: OperableItem,
        screenFeatures: SettingsViewModel.ScreenFeatures
    ): Boolean {
        var hasPresets = true
        // A single HardwareDescriptorUtils is reused, and init re-points it at each device before
        // getProduct is read.
        var hdu = HardwareDescriptorUtils()
        if (item.typeTag == Item.Tag.DEVICE) {
            hdu.init(item as HardwareDescriptorable)
            return presetManager.getPresetsForProduct(
                product = hdu.getProduct(),
                presetType = PresetType.HSLCCT
            ).isNotEmpty()
        } else if (item.typeTag == Item.Tag.GROUP) {
            // The loop keeps querying after the first member without presets, but once hasPresets
            // is false it stays false.
            for (device in (item as Group).devices) {
                hdu.init(device)
                hasPresets =
                    hasPresets && presetManager.getPresetsForProduct(
                        product = hdu.getProduct(),
                        presetType = PresetType.HSLCCT
                    ).isNotEmpty()
            }
            return hasPresets
        }
        return false
    }

    /**
     * Shows the reaching-device message and starts the issue check; the menu item that calls this
     * is visible only for devices, which matches the OperableItemSettingsViewModel cast.
     */
    internal fun checkDeviceIssuesClicked() {
        userMessage.showReachingDevice()
        val data: LiveData<Int> = (viewModel as OperableItemSettingsViewModel).checkDeviceIssues()
        val observer = object : Observer<Int> {
            override fun onChanged(result: Int?) {
                // The observer removes itself on the first emitted value, so the reaching-device
                // message is replaced once, by the message of the result (DeviceIssuesObserver).
                data.removeObserver(this)
                DeviceIssuesObserver(this@OperableItemSettingsActivity, data).onChanged(result)
            }
        }
        // Observing with the activity as owner means LiveData drops the observer if the activity
        // is destroyed before any result arrives.
        data.observe(this, observer)
    }

    /**
     * Runs from onStart and on every ConnectionEvent. New view models are built on every call, the
     * screen is rebuilt only under the condition below, and the header and on/off buttons are
     * reconfigured each time.
     */
    private fun configureActivity() {
        initViewModels()
        //ONLY LOAD LIGHT DETAILS ONCE WHEN INIT FOR DEVICE - groups are reloaded every time
        if (viewModel.isGroup() || !dataLoaded) {
            init()
            dataLoaded = true
        }

        // read runs on every call, including device visits where the sections were not rebuilt.
        viewModel.read()

        // Takes a single snapshot for data binding; later item changes reach the binding through
        // handleOperableItem.
        binding.operableitem = viewModel.liveDataItem.value

        // The header is told the scene-member mode and the item's type before its favorite
        // listener is set.
        findViewById<SettingsHeader>(R.id.settings_header).setSceneMode(viewModel.isSceneMemberMode)
        findViewById<SettingsHeader>(R.id.settings_header).setDeviceType(viewModel.item.typeTag)
        findViewById<SettingsHeader>(R.id.settings_header).setItemFavChangeListener(object :
            SettingsHeader.FavoriteChangeListener {

            // Ignored while the info dialog is showing; otherwise the toggle goes through the 1000
            // throttler.
            override fun favoriteClicked() {
                if (showingInfoView) {
                    return
                }
                favoritesThrottler.execute {
                    viewModel.toggleFavorite()
                }
            }

        })


        // Groups and scenes get separate on and off buttons while devices get one toggle; each is
        // enabled only when the item's control permission is granted.
        findViewById<LinearLayout>(R.id.onOffButtonGroups).isEnabled =
            permissionsManager.isControlAvailable(viewModel.item)
        findViewById<LinearLayout>(R.id.onOffButtonGroups).visibility =
            if (viewModel.isGroup() || viewModel.isScene()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        findViewById<RelativeLayout>(R.id.onOffButton).isEnabled =
            permissionsManager.isControlAvailable(viewModel.item)
        findViewById<RelativeLayout>(R.id.onOffButton).visibility =
            if (viewModel.isGroup() || viewModel.isScene()) {
                View.GONE
            } else {
                View.VISIBLE
            }

        findViewById<RelativeLayout>(R.id.onButtonGroups).isEnabled =
            permissionsManager.isControlAvailable(viewModel.item)
        findViewById<RelativeLayout>(R.id.offButtonGroups).isEnabled =
            permissionsManager.isControlAvailable(viewModel.item)

    }
    /**
     * Fills a preset container from a feature list. When HUE and CCT are both present, one HSLCCT
     * section is added, and only if checkContainPresets finds presets. Otherwise CCT and HUE get
     * their own sections. RGB and RGBW sections follow, and LUMEN adds the lumen section unless
     * scene-member mode is on. The title and the outer container are then hidden whenever
     * normalPresetViewContainer has no children.
     */
    private fun configurePresetForSection(screenFeaturesTmp: ArrayList<ScreenFeatures>, presetScreenFeatures: LinearLayout, devicesPreset: LinearLayout) {
        //if both CCT and HUE use HueCct preset
        if (screenFeaturesTmp.contains(ScreenFeatures.CCT) && screenFeaturesTmp.contains(ScreenFeatures.HUE)) {
            if (checkContainPresets(viewModel.item, ScreenFeatures.HSLCCT)) {
                presetScreenFeatures.addView(
                    setupPresetsViewSectionWithDimming(
                        ScreenFeatures.HSLCCT,
                        viewModel.getDimmingObservable(),
                        viewModel.getHueObservable(),
                        viewModel.getSaturationObservable(),
                        viewModel.getCCTObservable(),
                        viewModel.getPresetObservable()
                    )
                )
            }
        } else {
            if (screenFeaturesTmp.contains(ScreenFeatures.CCT)) {
                // The two-argument builder hides the CCT section when it has no configured
                // presets; in that case it is not added at all, so it cannot keep the containers
                // visible.
                val included = setupPresetsViewSection(ScreenFeatures.CCT, viewModel.getCCTObservable())
                if (included.visibility == View.VISIBLE) {
                    presetScreenFeatures.addView(included)
                }
            }
            if (screenFeaturesTmp.contains(ScreenFeatures.HUE)) {
                presetScreenFeatures.addView(
                    setupPresetsViewSection(
                        ScreenFeatures.HUE,
                        viewModel.getHueObservable()
                    )
                )
            }
        }
        if (screenFeaturesTmp.contains(ScreenFeatures.RGB)) {
            // RGB uses the five-argument builder with null in the fourth slot, where RGBW passes
            // the W value.
            presetScreenFeatures.addView(setupPresetsViewSection(ScreenFeatures.RGB, viewModel.getRValueObservableItem(), viewModel.getGValueObservableItem(), viewModel.getBValueObservableItem(), null, viewModel.getPresetObservable()))
        }
        if (screenFeaturesTmp.contains(ScreenFeatures.RGBW)) {
            presetScreenFeatures.addView(setupPresetsViewSection(ScreenFeatures.RGBW, viewModel.getRValueObservableItem(), viewModel.getGValueObservableItem(), viewModel.getBValueObservableItem(), viewModel.getWValueObservableItem(), viewModel.getPresetObservable()))
        }
        if (screenFeaturesTmp.contains(ScreenFeatures.LUMEN) && !viewModel.isSceneMemberMode) {
            presetScreenFeatures.addView(setupLumenPresetsViewSection())
            // Defaults to enabled when shouldUseLumenPresets returns null; the permission check at
            // the end of this method assigns isEnabled again, and that second value is the one
            // that remains.
            presetScreenFeatures.isEnabled = viewModel.shouldUseLumenPresets() ?: true
        }

        //SHOW hide ONLY PRESETS SECTION IF HUE/CCT OR PRESETS POPULATED
        val presetTitleContainer = findViewById<LinearLayout>(R.id.presetSettingsContainerTitle)
        val presetViewContainer = findViewById<LinearLayout>(R.id.normalPresetViewContainer)

        // A container with no children hides the section title, so an empty preset area leaves no
        // heading behind.
        presetTitleContainer.visibility = if (presetViewContainer.childCount < 1) View.GONE else View.VISIBLE
        val spCont = findViewById<LinearLayout>(R.id.normalPresetViewContainer)
        devicesPreset.visibility = if (spCont.childCount < 1) View.GONE else View.VISIBLE
        presetScreenFeatures.isEnabled =
            permissionsManager.isControlAvailable(viewModel.item)
    }

    /**
     * Create the view element for a feature
     * @param features : The feature to create the view for
     * @return View element to be placed on list
     */
    private fun createElement(features: ScreenFeatures): View? {
        // Each branch registers the activity's handler on the view model's LiveData and then
        // builds the widget bound to that same LiveData. The handler writes changes back to the
        // view model while the widget renders them. Features with no branch return null, and
        // callers skip null.
        if (features == ScreenFeatures.DIM) {
            observeDimming()
            // The dimming slider spans 0..DIMMING_VAL_MAX and is enabled only when control is
            // available for the item.
            return CompleteDimming(this, DIM_MODE.MODE_DIM, permissionsManager.isControlAvailable(viewModel.item))
                .setMode(DIMMING_VAL_MAX, 0)
                .observe(viewModel.getDimmingObservable())
                .build()
        } else if (features == ScreenFeatures.CANDLELIGHT) {
            observeCandlelight()
            return CandlelightComponent(this)
                .observe(viewModel.getCandlelightObservable())
        } else if (features == ScreenFeatures.TRIM) {
            observeTrim()
            val view: TrimSectionComponent = TrimSectionComponent(this).build(viewModel.item)
            view.observe(viewModel.getTrimObservable())
            // Any emission of the trim menu action opens TrimmingActivity_ for this item.
            view.menuAction.observe(this) { goToTrimConfig() }
            return view
        } else if (features == ScreenFeatures.CCT) {
            observeCCT()
            // Unlike the 0..255 sliders, the CCT range comes from the view model's white maximum
            // and minimum, and the slider also follows the current color mode.
            val view = CompleteDimming(
                this,
                DIM_MODE.MODE_CCT,
                permissionsManager.isControlAvailable(viewModel.item)
            )
                .setMode(viewModel.getWhiteMax(), viewModel.getWhiteMin())
                .observe(viewModel.getCCTObservable())
                .observeColorMode(viewModel.getCurrentColorModeObservable())
                .build()
            return view
        } else if (features == ScreenFeatures.R) {
            observeRValue()
            return CompleteDimming(this, DIM_MODE.MODE_R_VALUE, permissionsManager.isControlAvailable(viewModel.item))
                .setMode(DIMMING_VAL_MAX, 0)
                .observe(viewModel.getRValueObservableItem())
                .observeColorMode(viewModel.getCurrentColorModeObservable())
                .build()
        } else if (features == ScreenFeatures.G) {
            observeGValue()
            return CompleteDimming(this, DIM_MODE.MODE_G_VALUE, permissionsManager.isControlAvailable(viewModel.item))
                .setMode(DIMMING_VAL_MAX, 0)
                .observe(viewModel.getGValueObservableItem())
                .observeColorMode(viewModel.getCurrentColorModeObservable())
                .build()
        } else if (features == ScreenFeatures.B) {
            observeBValue()
            return CompleteDimming(this, DIM_MODE.MODE_B_VALUE, permissionsManager.isControlAvailable(viewModel.item))
                .setMode(DIMMING_VAL_MAX, 0)
                .observe(viewModel.getBValueObservableItem())
                .observeColorMode(viewModel.getCurrentColorModeObservable())
                .build()
        } else if (features == ScreenFeatures.W) {
            observeWValue()
            return CompleteDimming(this, DIM_MODE.MODE_W_VALUE, permissionsManager.isControlAvailable(viewModel.item))
                .setMode(DIMMING_VAL_MAX, 0)
                .observe(viewModel.getWValueObservableItem())
                .build()
        } else if (features == ScreenFeatures.SATURATION) {
            observeSaturation()
            return CompleteDimming(this, DIM_MODE.MODE_SATURATION, permissionsManager.isControlAvailable(viewModel.item))
                .setMode(SATURATION_VAL_MAX, 0)
                .observe(viewModel.getSaturationObservable())
                .build()
        } else if (features == ScreenFeatures.HUE) {
            observeHue()
            return CompleteDimming(this, DIM_MODE.MODE_HUE, permissionsManager.isControlAvailable(viewModel.item))
                .setMode(HUE_VAL_MAX, 0)
                .observe(viewModel.getHueObservable())
                .build()
        } else if (features == ScreenFeatures.GROUPS) {
            // Each of these menu buttons routes its action through handleMenuAction to the router.
            // The !! makes a null action emission throw.
            return OperableItemMenuButton(this)
                .setType(ScreenFeatures.GROUPS)
                .also {
                    val cb: (MenuAction?) -> Unit = { action -> handleMenuAction(action!!) }
                    it.menuAction.observe(this, cb)
                }
        } else if (features == ScreenFeatures.GROUPS_MEMBERS) {
            return OperableItemMenuButton(this)
                .setType(ScreenFeatures.GROUPS_MEMBERS)
                .also {
                    val cb: (MenuAction?) -> Unit = { action -> handleMenuAction(action!!) }
                    it.menuAction.observe(this, cb)
                }
        } else if (features == ScreenFeatures.SCENES) {
            return OperableItemMenuButton(this)
                .setType(ScreenFeatures.SCENES)
                .also {
                    val cb: (MenuAction?) -> Unit = { action -> handleMenuAction(action!!) }
                    it.menuAction.observe(this, cb)
                }
        } else if (features == ScreenFeatures.SCHEDULES) {
            return OperableItemMenuButton(this)
                .setType(ScreenFeatures.SCHEDULES)
                .also {
                    val cb: (MenuAction?) -> Unit = { action -> handleMenuAction(action!!) }
                    it.menuAction.observe(this, cb)
                }

        } else if (features == ScreenFeatures.COUNTDOWN) {
            return OperableItemMenuButton(this)
                .setType(ScreenFeatures.COUNTDOWN)
                .also {
                    val cb: (MenuAction?) -> Unit = { action -> handleMenuAction(action!!) }
                    it.menuAction.observe(this, cb)
                }
        } else if (features == ScreenFeatures.SCENE_MEMBER) {
            return OperableItemMenuButton(this)
                .setType(ScreenFeatures.SCENE_MEMBER)
                .also {
                    val cb: (MenuAction?) -> Unit = { action -> handleMenuAction(action!!) }
                    it.menuAction.observe(this, cb)
                }
        } else if (features == ScreenFeatures.SCENE_TRANSITION) {
            return OperableItemMenuButton(this)
                .setType(ScreenFeatures.SCENE_TRANSITION)
                .also {
                    val cb: (MenuAction?) -> Unit = { action -> handleMenuAction(action!!) }
                    it.menuAction.observe(this, cb)
                }
        } else if (features == ScreenFeatures.HALO_VIEW_APP_SUPPORT) {
            // When the Halo package name resolves and the app is installed, its launch intent is
            // started. When it is not installed, the product's external link drives a download
            // dialog. A null package name does nothing. Launch failures and a missing link are
            // recorded in Crashlytics and shown as a short toast.
            return OperableItemMenuButton(this)
                .setType(ScreenFeatures.HALO_VIEW_APP_SUPPORT, viewModel.haloAppName)
                .also {
                    val cb: (MenuAction?) -> Unit = {
                        val packageName = HaloUtils.getHaloPackageName(viewModel.item)
                        if (packageName != null) {
                            if (HaloUtils.hasHaloApp(packageName, packageManager)) {
                                try {
                                    val intent = packageManager.getLaunchIntentForPackage(packageName)
                                    startActivity(intent)
                                } catch (e: Exception) {
                                    FirebaseCrashlytics.getInstance()
                                        .recordException(InterruptedException("error_starting_halo_app${e.message}"))
                                    Toast.makeText(
                                        this,
                                        getString(R.string.halo_view_error_open_message),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            } else {
                                // Halo app not installed: offer its download link when the product has one
                                val hwUtils = HardwareDescriptorUtils()
                                // This cast assumes the item carries a hardware descriptor.
                                hwUtils.init(viewModel.item as HardwareDescriptorable)
                                val externalLink = hwUtils.product?.externalLink
                                if (externalLink == null) {
                                    val exception = InterruptedException("external_link_error")
                                    FirebaseCrashlytics.getInstance().recordException(exception)
                                    Toast.makeText(
                                        this,
                                        getString(R.string.halo_view_error_open_message),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    showHaloDownloadDialog(
                                        packageName,
                                        externalLink.name,
                                    )
                                }
                            }
                        }
                    }

                    it.menuAction.observe(this, cb)
                }
        } else if (features == ScreenFeatures.SPEAKER) {
            // This is where the lateinit speakerSettingsView is first assigned; the callback and
            // observers are attached before the view is returned.
            speakerSettingsView = SpeakerSettingsComponent(this).observe(viewModel.speakerObservableItem)
            speakerSettingsView.callback = SpeakerSettingsCallback()
            observeSpeaker()
            return speakerSettingsView
        }
        return null
    }

    /**
     * Maps a feature to the preset widget's color mode: CCT gives WHITE, and HSLCCT gives HSLCCT.
     * Features without their own mapping, such as DIM, fall back to COLOR.
     */
    private fun featureToColorMode(features: ScreenFeatures): COLOR_MODE {
        return when (features) {
            ScreenFeatures.CCT -> COLOR_MODE.WHITE
            ScreenFeatures.COLOR -> COLOR_MODE.COLOR
            ScreenFeatures.HUE -> COLOR_MODE.HUE
            ScreenFeatures.HSLCCT -> COLOR_MODE.HSLCCT
            ScreenFeatures.RGB -> COLOR_MODE.RGB
            ScreenFeatures.RGBW -> COLOR_MODE.RGBW
            else -> COLOR_MODE.COLOR
        }
    }

    /**
     * Starts an OTA on the item through the Bluetooth service; the menu reaches this only for test
     * accounts.
     */
    private fun forceOTA() {
        val service: BluetoothLeService = getBLEService()
        service.ota(viewModel.item.aviId)
    }

    /**
     * Open trimming activity
     */
    private fun goToTrimConfig() {
        // Opens trimming for this controller with the low-trim configuration off.
        TrimmingActivity_.intent(this)
            .controllerLocator(viewModel.item.locator)
            .deviceId(viewModel.item.aviId)
            .lowTrimConfiguration(false)
            .start()
    }

    private fun groupMembersRemoved() {
        overlayDialogHelper.hideGenericDialogImmediate()
    }

  /**
   * Rebuilds both view models. initUnclaim gives the unclaim process this activity as its
   * callback. Observers for trimming state and the header item are then attached to the new
   * instances. Both configureActivity and resetScreen call this method.
   */
  private fun initViewModels() {
    viewModel = SettingsViewModel.build(
        this,
        locator,
        sceneLocator).also { it.initUnclaim(this) }

    trimmingViewModel = TrimmingViewModel.TrimmingViewModelFactory()
        .create(TrimmingViewModel::class.java)

    trimmingViewModel.state.observe(this, Observer { state ->
      handleTrimmingState(state)
    })

    observeOperableItemHeader()
  }

  /**
   * Checks the flags in a fixed order: saving first, then error, then saved. If saving and error
   * are both true, the saving dialog is shown. A null state or a null saving flag throws because
   * of the !!. If the helper is already showing a dialog, it is switched to saving instead of
   * opening a second one.
   */
  private fun handleTrimmingState(state: ViewModel.ModelState?) {
    when {
      state!!.isSavingDialogShown!! -> {
        if (!overlayDialogHelper.isShowingDialog()) {
          overlayDialogHelper.showGenericSavingDialog(supportFragmentManager)
        } else {
          overlayDialogHelper.updateToGenericSavingDialog()
        }
      }
      state.isErrorDialogShown -> {
        overlayDialogHelper.updateToGenericSaveErrorDialog()
      }
      state.isSavedDialogShown -> {
        overlayDialogHelper.updateToGenericSavedDialog()
      }
    }
  }

  /**
   * The remove menu item depends on claiming permission for the device, group-create permission
   * for groups, and scene-create permission for anything else.
   */
  private fun isRemoveEnabled(): Boolean {
    return if (viewModel.isDevice()) {
      permissionsManager.isClaimingAvailable(viewModel.item as Device)
    } else if (viewModel.isGroup()) {
      permissionsManager.isGroupCreateAvailable()
    } else {
      permissionsManager.isScenesCreateAvailable()
    }
  }

  fun callSubscribe() {
  }

  private fun showSpeakerPermissionErrorMessage() {
    // Builds a permission error message for the ADMIN permission and shows it with no fragment
    // tag.
    val permissionErrorMessage = PermissionErrorMessage_(applicationContext)
        .build(PermissionsManager.Permission.ADMIN, this)
    val fragmentManager = supportFragmentManager
    permissionErrorMessage.show(fragmentManager, null)
  }

  /**
   * Shows the no-connectivity state only when mesh is 0 and the user has not pressed a speaker
   * button; this needs speakerSettingsView to be assigned already.
   */
  fun sceneReady(mesh: Int){
    if (!speakerSettingsView.hasUserPressedBtn() && mesh == 0) {
      speakerSettingsView.showAsNoConnectivity()
    }
  }

  private fun launchSendTestMessage(){
    SendTestMessageActivity_.intent(this)
        .deviceId(viewModel.item.aviId)
        .start()
  }

  fun getUnclaimWord(): String {
    return getString(R.string.remove)
  }

  /**
   * Unclaim from UnclaimInterface maps to server-side group removal, which casts the view model to
   * GroupSettingsViewModel.
   */
  fun unclaim() {
    removeGroupFromServer()
  }

  // region Event Handling
  @SuppressLint("MissingSuperCall")
  fun onEvent(event: Event) {
    when (event) {
      is ClaimCompleteEvent -> {
        ClaimedDeviceDialog.build(this).show()
        (viewModel as OperableItemSettingsViewModel).onClaimComplete()
      }
      is UnclaimCompleteEvent -> {
        UnClaimDeviceDialog.build(this).show()
      }
      is OnGroupUpdate -> {
        if(event.locator.isGroup()){
         setResult(Activity.RESULT_OK)
         finish()
        }
      }
    }
  }

  /**
   * Re-reads the speaker component from the layout by id, so the !! throws when the layout holds
   * no such view.
   */
  fun sceneSelected() {
    speakerSettingsView= findViewById<SpeakerSettingsComponent?>(R.id.speakerSettings)!!;
    speakerSettingsView.controlUpdate()
  }

  /**
   * A null mode from the device clears the selected mode; otherwise the mode is wrapped and handed
   * to the view model.
   */
  @UiThread
  open fun speakerModeMessageFromDevice(mode: SpeakerMode?) {
    if (mode == null) {
      speakerSettingsView.deselectMode()
    } else {
      (viewModel as OperableItemSettingsViewModel).onDeviceActiveModeUpdated(
          DeviceActiveSpeakerMode(mode))
    }
  }

  @UiThread
  open fun speakerMessageFromDevice(message: SpeakerMessageFromDeviceWrapper) {
    (viewModel as OperableItemSettingsViewModel).onDeviceMessageUpdated(message)
  }

  /**
   * Refreshes the speaker controls, clears progress and toast, then shows one state: no
   * connectivity wins over no reachability, and only when neither applies is the change result
   * shown.
   */
  @UiThread
  open fun updateSpeakerSettings(
      showAsNoConnectivity: Boolean,
      showAsNoReachability: Boolean,
      success: Boolean) {
    speakerSettingsView.controlUpdate()
    speakerSettingsView.hidePressedBtnProgressAndReachingDeviceToast()

    when {
      showAsNoConnectivity -> {
        speakerSettingsView.showAsNoConnectivity()
      }
      showAsNoReachability -> {
        speakerSettingsView.showAsNoReachability()
      }
      else -> {
        speakerSettingsView.showAsChanged(success)

      }
    }
  }

  /**
   * Because && binds tighter than ||, forceShowing alone is enough. Otherwise showAsNoReachability
   * is required, the user-selected removed dialog must not already be showing, and the user must
   * administer the speaker.
   */
  @UiThread
  open fun showSpeakerSettingsDialog(
      forceShowing: Boolean,
      showAsNoReachability: Boolean) {
    (viewModel as OperableItemSettingsViewModel).onShowDeviceRemovedDialog(forceShowing || showAsNoReachability
        && !viewModel.isShowingAfterUserSelectedDeviceRemovedDialog()
        && permissionsManager.isSpeakerAdminedForUser())
  }

  /**
   * Clears the activity's own message before the view model reports the programming result for
   * that sensor.
   */
  @UiThread
  open fun sensorProgrammingCompleted(success: Boolean, sensorAviId: String) {
    userMessage.dismiss()
    (viewModel as OperableItemSettingsViewModel).userMessage.sensorProgrammingCompleted(success, sensorAviId)
  }
// endregion Event Handling


  // region Observers
  private fun observeDimming() {
    viewModel.getDimmingObservable().value?.let {
      settingsHeader?.setDimming(it.dimming, viewModel.item.hasMixedDim())
    }
    viewModel.getDimmingObservable().observe(this, Observer { event ->
      event?.let { handleDimmingChange(it) }
    })
  }

  /**
   * Only for items with high or low dimming support. Each mesh state emission removes all of this
   * activity's candlelight observers, including the one from createElement. It then re-creates the
   * view model's candlelight source and observes it once again, so observers do not pile up.
   */
  private fun observeLumenPreset() {
    if (viewModel.item.supportHighDimming() || viewModel.item.supportLowDimming()) {
      viewModel.lumenPresetObservable.observe(this, Observer {
        it?.getContentIfNotHandled()?.let { action -> handleLumenPresetAction(action) }
      })

      viewModel.isMeshActiveObservable.observe(this, Observer {
        viewModel.getCandlelightObservable().removeObservers(this)
        viewModel.observeCandlelight()
        observeCandlelight()
      })

      viewModel.updateOnLumens()
    }
  }

  private fun observeCCT() {
    viewModel.getCCTObservable().observe(this, Observer { event ->
      event?.let { handleCCTChange(it) }
    })
  }

  private fun observeCandlelight() {
    viewModel.getCandlelightObservable().observe(this, Observer { event ->
      event?.let { handleCandlelightChange(it) }
    })
  }

  /**
   * Items without hue/saturation support get preset selections routed through the event wrapper,
   * so each selection is handled once; items with that support have the color preset group hidden
   * instead.
   */
  private fun observePresets() {
    if (!viewModel.item.supportHueSaturation()) {
      viewModel.getPresetObservable().observe(this, Observer {
        it?.getContentIfNotHandled()?.let { action -> handlePresetSelection(action) }
      })

    } else {
      findViewById<View>(R.id.colorPresetGroup).gone()
    }
  }

  private fun observeReachingSpeaker() {
    viewModel.currentlyReachingSpeaker.observe(this, Observer { event ->
      event?.let { handleReachingSpeakerChange(it) }
    })
  }

  private fun observeBValue() {
    viewModel.getBValueObservableItem().observe(this, Observer { event ->
      event?.let { handleBValueChange(it) }
    })
  }

  private fun observeTrimObservable() {
    viewModel.getTrimObservable().observe(this, Observer { event ->
      event?.let { handleTrimChange(it) }
    })
  }

  /**
   * getContentIfNotHandled yields an action only on its first delivery, so a re-delivered event
   * after re-subscription does not run the removal again.
   */
  private fun observeGroupActionObservable() {
    viewModel.groupActionObservable.observe(this, Observer {
      it?.getContentIfNotHandled()?.let { action -> handleGroupAction(action) }
    })
  }

  private fun observeSceneActionObservable() {
    viewModel.sceneActionObservable.observe(this, Observer {
      it?.getContentIfNotHandled()?.let { action -> handleSceneAction(action) }
  })
  }

  private fun observeMenuAction() {
    viewModel.menuAction.observe(this, Observer {
      it?.getContentIfNotHandled()?.let { action -> handleMenuAction(action) }
    })
  }

  /**
   * Handles speaker updates by operation code. Code 1 applies a reported mode when reachable and
   * otherwise shows a read failure. Code 2 shows pairing only when reachable and the mesh is
   * active, and otherwise shows out-of-reach. Code 3 applies the mode or deselects it, then shows
   * out-of-reach or dismisses. Any other code is ignored.
   */
  private fun handleSpeakerChange(item: SpeakerViewDataItem?){
    item?.let {
      when (it.operation){
        1 -> {
          if (it.reachable) {
            userMessage.dismiss()
            if (it.mode != null) {
              (viewModel as OperableItemSettingsViewModel).onSpeakerSettingsChange(it.mode, it.validChange)
            }
          } else {
            userMessage.showCannotReadSpeakerStatus()
          }
        }
        2 -> {
          if (it.reachable) {
            if (this.getBLEService().isMeshActive) {
              userMessage.showBluetoothPairing()
            }
          } else {
            userMessage.showSpeakerOutOfReach()
          }
        }
        3 -> {
          if (it.mode != null) {
              (viewModel as OperableItemSettingsViewModel).onSpeakerSettingsChange(it.mode, it.validChange)
          } else {
            speakerSettingsView.deselectMode()
          }
          if (!it.reachable) {
            userMessage.showSpeakerOutOfReach()
          } else {
            userMessage.dismiss()
          }
        }
        else -> {

        }
      }
    }
  }

  /**
   * The reaching message is only ever shown here, never hidden; the component is always told
   * whether a mode is still awaited.
   */
  private fun handleReachingSpeakerChange(reaching: Boolean){
    if (reaching) {
      userMessage.showReachingSpeaker()
    }
    speakerSettingsView.waitingForModeFromDevice(reaching)
  }

  /**
   * A null action is ignored; otherwise the preset color and mode reach the view model, flagged
   * with fromUser.
   */
  private fun handlePresetAction(action: PresetAction?, fromUser: Boolean){
    action?.let {
      viewModel.onPresetSelected(it.color, it.mode, fromUser)
    }
  }

  private fun handlePresetSelection(item: PresetViewDataItem?){
    item?.let {
      viewModel.onPresetSelected(it.preset, it.mode, true)
    }
  }

  /**
   * R, G and B changes all notify the view model with false as the second argument; only the W
   * handler passes true.
   */
  private fun handleRValueChange(item: DimmingViewDataItem?){
    item?.let {
      viewModel.onAnyRGBWValuesChange(it.fromUser, false)
    }
  }
  private fun handleGValueChange(item: DimmingViewDataItem?){
    item?.let {
      viewModel.onAnyRGBWValuesChange(it.fromUser, false)
    }
  }

  private fun handleBValueChange(item: DimmingViewDataItem?){
    item?.let {
      viewModel.onAnyRGBWValuesChange(it.fromUser, false)
    }
  }

  private fun handleWValueChange(item: DimmingViewDataItem?){
    item?.let {
      viewModel.onAnyRGBWValuesChange(it.fromUser, true)
    }
  }

  /**
   * Applies a dimming update only when it is consistent or came from the user. The level and power
   * must agree (positive and on, or zero and off) unless fromUser is set. For example, level 40
   * with power off is dropped when it comes from the device but applied when fromUser is set.
   * Applied updates refresh the header, the view model and the toggle's selected state.
   */
  private fun handleDimmingChange(item: DimmingViewDataItem?){
    if (item != null && (item.dimming > 0 && item.powerOnOff || item.dimming == 0 && !item.powerOnOff || item.fromUser)) {
      settingsHeader?.setDimming(item.dimming, viewModel.item.hasMixedDim())
      settingsHeader?.setIsOn(item.powerOnOff, viewModel.item.supportDim(), viewModel.item.hasMixedDim())
      viewModel.onDimmingChange(item.dimming, item.fromUser)
      binding.onOffButton.isSelected = item.powerOnOff
    }
  }

  private fun handleHueChange(item: DimmingViewDataItem?){
    item?.let {
      viewModel.onHueChange(it.dimming, it.fromUser)
    }
  }

  private fun handleSaturationChange(item: DimmingViewDataItem?){
    item?.let {
      viewModel.onSaturationChange(it.dimming, it.fromUser)
    }
  }

  private fun handleCCTChange(item: DimmingViewDataItem?){
    item?.let {
      viewModel.onCCTChange(it.dimming, it.fromUser)
    }
  }

  private fun handleCandlelightChange(item: CandlelightViewDataItem?){
    item?.let {
      viewModel.onCandlelightStatusChange(it.isActive, it.fromUser)
    }
  }

  private fun handleTrimChange(item: TrimViewDataItem?){
    item?.let {
      viewModel.onTrimChange(it.highEndTrim, it.fromUser)
    }
  }

  private fun handleGroupAction(groupAction: GroupAction){
    removeGroupFromServer()
  }

  private fun handleSceneAction(groupAction: SceneAction){
    sceneRemoved()
  }

  private fun handleMenuAction(menuAction: MenuAction){
    onOperableItemFunctionSelected(menuAction.actionType)
  }

  /**
   * With the mesh active, the level is stored for RetryEvent and sent as high trim; otherwise the
   * action-unavailable dialog is shown. The !! throws if the service is null.
   */
  private fun handleLumenPresetAction(lumenPresetAction: LumenPresetAction){
    val mesh = getBLEService()
    if (mesh!!.isMeshActive) {
      lumenHighDimToRetry = lumenPresetAction.highDim
      updateLumenPreset(lumenPresetAction.highDim)
    } else {
      ActionUnavailableDialog.show(this)
    }
  }

  /**
   * Only updates for this item's aviId reach the binding and header. Scenes always show as on at
   * full level 255. Other items update power and level only when the two agree, or when the item
   * is a scene and power is on. For example, level 0 with power on is skipped.
   */
  private fun handleOperableItem(operableItem: ItemViewData?){
    operableItem?.let {
        if (it.aviId == viewModel.item.aviId) {
          binding.operableitem = operableItem
          settingsHeader?.setItemTitle(operableItem.itemName)
          settingsHeader?.setItemFavChecked(operableItem.isFavorite)
          settingsHeader?.setItemImageDate(operableItem.itemPictureLastUpdate)
          settingsHeader?.setItemImage(operableItem.itemPicture)
          if (viewModel.item.typeTag == Item.Tag.SCENE) {
            settingsHeader?.setItemLabelTagText(viewModel.item.typeTag.toString())
            settingsHeader?.setIsOn(true, viewModel.item.supportDim(), viewModel.item.hasMixedDim())
            settingsHeader?.setDimming(DIMMING_VAL_MAX, viewModel.item.hasMixedDim())
          } else if((it.dimming > 0 || viewModel.isScene()) && it.powerOnOff || it.dimming == 0 && !it.powerOnOff) {
            settingsHeader?.setIsOn(it.powerOnOff, viewModel.item.supportDim(), viewModel.item.hasMixedDim())
            settingsHeader?.setDimming(it.dimming, viewModel.item.hasMixedDim())
          }

        }
    }
  }

    private fun observeGValue() {
        viewModel.getGValueObservableItem().observe(this, object : Observer<DimmingViewDataItem> {
            override fun onChanged(item: DimmingViewDataItem?) {
                handleGValueChange(item)
            }
        })
    }

    private fun observeHue() {
        viewModel.getHueObservable().observe(this, object : Observer<DimmingViewDataItem>{
            override fun onChanged(item: DimmingViewDataItem?) {
                handleHueChange(item)
            }
        })
    }

    /**
     * getOperableItem may return null, in which case no header observer is attached.
     */
    private fun observeOperableItemHeader() {
        viewModel.getOperableItem()?.observe(this, object : Observer<ItemViewData> {
            override fun onChanged(item: ItemViewData?) {
                handleOperableItem(item)
            }
        })
    }

    private fun observePreset() {
        viewModel.getPresetObservable().observe(this, object : Observer<PresetViewDataItem> {
            override fun onChanged(item: PresetViewDataItem?) {
                handlePresetSelection(item)
            }
        })
    }

    private fun observeRValue() {
        viewModel.getRValueObservableItem().observe(this, object : Observer<DimmingViewDataItem> {
            override fun onChanged(item: DimmingViewDataItem?) {
                handleRValueChange(item)
            }
        })
    }

    private fun observeSaturation() {
        viewModel.getSaturationObservable().observe(this, object : Observer<DimmingViewDataItem> {
            override fun onChanged(item: DimmingViewDataItem?) {
                handleSaturationChange(item)
            }
        })
    }

    private fun observeSpeaker() {
        viewModel.speakerObservableItem.observe(this, object : Observer<SpeakerViewDataItem> {
            override fun onChanged(item: SpeakerViewDataItem?) {
                handleSpeakerChange(item)
            }
        })

        // reachingSpeaker exists only on OperableItemSettingsViewModel; the !! makes a null
        // emission throw.
        if (viewModel is OperableItemSettingsViewModel) {
            (viewModel as OperableItemSettingsViewModel).reachingSpeaker.observe(this, object : Observer<Boolean> {
                override fun onChanged(item: Boolean?) {
                    handleReachingSpeakerChange(item!!)
                }
            })
        }
    }

    private fun observeTrim() {
        viewModel.getTrimObservable().observe(this, object : Observer<TrimViewDataItem>{
            override fun onChanged(t: TrimViewDataItem?) {
                handleTrimChange(t)
            }
        })
    }

    private fun observeWValue() {
        viewModel.getWValueObservableItem().observe(this, object : Observer<DimmingViewDataItem> {
            override fun onChanged(item: DimmingViewDataItem?) {
                handleWValueChange(item)
            }
        })
    }

    /**
     * Only a DELETE change cancels the timeout, but every change broadcast that arrives after
     * confirmation hides the progress and finishes the screen. A missing CHANGE_ACTION extra makes
     * the non-null cast throw.
     */
    private fun onGroupRemoved(data: Intent) {
        val changeAction = data.getSerializableExtra(ChangesExecutor.CHANGE_ACTION) as PushChanges.ChangesAction
        if (changeAction === PushChanges.ChangesAction.DELETE) {
            removeTimeout.cancel()
        }

        publishProgress(false)
        finish()
    }

    private fun onGroupRemovedBLE(data: Intent) {
        // A missing GROUP_ID extra reads as 0, which never matches a real group id, so the
        // broadcast is ignored.
        val groupId: Long = data.getLongExtra(BluetoothLeServiceActionParam.GROUP_ID, 0)
        if (groupId != viewModel.item.aviId) {
            return
        }

        (viewModel as GroupSettingsViewModel).removeGroup(true)
    }

    private fun onOperableItemFunctionSelected(feature: ScreenFeatures) {
        router.startOperableItemFunctionFor(feature, viewModel.item)
    }

    /**
     * Asks the view model to delete the group on the server, then arms the timeout. Unless
     * onGroupRemoved cancels it on a DELETE change first, removeGroupTimeoutError shows a generic
     * error and finishes.
     */
    private fun removeGroupFromServer() {
        (viewModel as GroupSettingsViewModel).removeGroupFromServer()
        removeTimeout.post(object : Runnable {
            override fun run() {
                removeGroupTimeoutError()
            }
        })
    }

    private fun removeGroupTimeoutError() {
        publishProgress(false)
        Toast.makeText(this@OperableItemSettingsActivity, R.string.generic_error, Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Prepares for setupScreen by building new view models, so setupScreen uses the instances
     * created here, and by emptying every section container so rebuilt views are not added twice.
     * The scene or group action observers are then removed from the new view model before
     * setupScreen adds its own.
     */
    private fun resetScreen() {
        initViewModels()

        findViewById<LinearLayout>(R.id.mainSettingContainer)!!.removeAllViews()
        findViewById<LinearLayout>(R.id.generalSettingsContainer)!!.removeAllViews()
        findViewById<LinearLayout>(R.id.uncommonSettingsContainer)!!.removeAllViews()
        findViewById<LinearLayout>(R.id.otherSettingsContainer)!!.removeAllViews()
        findViewById<LinearLayout>(R.id.advancedSettingsContainer)!!.removeAllViews()
        findViewById<LinearLayout>(R.id.normalPresetViewContainer)!!.removeAllViews()
        findViewById<LinearLayout>(R.id.uncommonPresetViewContainer)!!.removeAllViews()

        if (viewModel.isScene()) {
            (viewModel as SceneSettingsViewModel).sceneAction.removeObservers(this@OperableItemSettingsActivity)
        }

        if (viewModel.isGroup()) {
            findViewById<LinearLayout>(R.id.groupSettingsContainer)!!.removeAllViews()
            (viewModel as GroupSettingsViewModel).groupAction.removeObservers(this@OperableItemSettingsActivity)
        }
    }

    /**
     * The status section is built with the group-control permission and bound to the dimming
     * LiveData; the field keeps it so BluetoothManagerEvent can toggle its visibility.
     */
    private fun setupGroupStatus(): View? {
        val component = GroupStatusSectionComponent(this)
        groupStatusSectionView =
            component.build(viewModel.item, permissionsManager.isGroupControlAvailable)
        groupStatusSectionView?.observe(viewModel.getDimmingObservable())
        return groupStatusSectionView
    }

    /**
     * Starts enabled only while the mesh is active; BluetoothManagerEvent updates that later. A
     * null action from its menu throws because of the !!.
     */
    private fun setupLumenPresetsViewSection(): LumenPresetSectionComponent {
        lumenPresetSectionView = LumenPresetSectionComponent(this)
        lumenPresetSectionView!!.build(viewModel.getItemForLumenPresets(), viewModel.getLumenPresets())
        lumenPresetSectionView!!.menuAction.observe(this, object : Observer<LumenPresetAction> {
            override fun onChanged(item: LumenPresetAction?) {
                handleLumenPresetAction(item!!)
            }
        })
        lumenPresetSectionView!!.setEnabled(bleService.isMeshActive())
        return lumenPresetSectionView!!
    }

    /**
     * Builds a color preset section from the item, the mapped color mode and the given LiveData.
     * Preset taps reach handlePresetAction as user actions, and the whole section follows the
     * control permission.
     */
    private fun setupPresetsViewSection(
        mode: ScreenFeatures,
        hueData: MutableLiveData<DimmingViewDataItem>,
        saturationData: MutableLiveData<DimmingViewDataItem>,
        wValueData: MutableLiveData<DimmingViewDataItem>,
        rValueData: MutableLiveData<DimmingViewDataItem>?,
        lumenPreset: MutableLiveData<PresetViewDataItem>
    ): PresetSectionComponent {
        val component = PresetSectionComponent(this)
        component.build(
            viewModel.item,
            featureToColorMode(mode),
            hueData,
            saturationData,
            wValueData,
            rValueData,
            lumenPreset
        )
        component.menuAction.observe(this, object : Observer<PresetAction> {
            override fun onChanged(item: PresetAction?) {
                handlePresetAction(item!!, true)
            }
        })
        component.setEnabled(permissionsManager.isControlAvailable(viewModel.item))
        return component
    }

    /**
     * Builds the combined HSLCCT preset section through build_2. It also follows the current color
     * mode when the item supports candlelight, so the section matches the active mode.
     */
    private fun setupPresetsViewSectionWithDimming(
        mode: ScreenFeatures,
        dimming: MutableLiveData<DimmingViewDataItem>,
        trim: MutableLiveData<DimmingViewDataItem>,
        wValueData: MutableLiveData<DimmingViewDataItem>,
        rValueData: MutableLiveData<DimmingViewDataItem>,
        preset: MutableLiveData<PresetViewDataItem>
    ): PresetSectionComponent {
        val component = PresetSectionComponent(this)
        val view = component.build_2(
            viewModel.item,
            featureToColorMode(mode),
            dimming,
            trim,
            wValueData,
            rValueData,
            preset
        )
        if (viewModel.supportsCandlelight()) {
            view.observeColorMode(viewModel.getCurrentColorModeObservable())
        }

        component.menuAction.observe(this, object : Observer<PresetAction> {
            override fun onChanged(item: PresetAction?) {
                handlePresetAction(item!!, true)
            }
        })
        component.setEnabled(permissionsManager.isControlAvailable(viewModel.item))
        return component
    }

    /**
     * Configure the screen.
     */
    private fun setupScreen() {
        // Devices get a plain title, groups a help-enabled action bar with the up arrow, and any
        // other item the scene title.
        when {
            viewModel.isDevice() -> {
                setActionBarTitle(getString(R.string.title_edit_device))
            }
            viewModel.isGroup() -> {
                setUpHelpActionBar(
                        getString(R.string.title_edit_group),
                        HelpDialog.HelpType.GROUP_SETTINGS)
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            }
            else -> {
                setActionBarTitle(getString(R.string.title_edit_scene))
            }
        }

        // Scenes render only the other-settings section after subscribing to scene actions; the
        // device and group sections below are skipped.
        if (viewModel.isScene()) {
            // Render Scene
            if (viewModel.isScene()) {
                (viewModel as SceneSettingsViewModel).sceneAction.observe(this@OperableItemSettingsActivity, Observer {
                    handleSceneAction(it!!)
                })
            }

            for (section in viewModel.getOtherSettings()) {
                configureSectionForFeatures(section, findViewById<LinearLayout>(R.id.otherSettingsContainer))
            }

            findViewById<LinearLayout>(R.id.otherSettingsContainerTitle).visibility = if (viewModel.getOtherSettings().isEmpty()) View.GONE else View.VISIBLE
        } else {
            // Render Scene End

            // Render Device and Group
            if (viewModel.isGroup()) {
                (viewModel as GroupSettingsViewModel).groupAction.observe(this@OperableItemSettingsActivity, Observer {
                    handleGroupAction(it!!)
                })
            }

            // Speaker controls go into the main container for devices that support a speaker, but
            // not in scene-member mode.
            if (viewModel.item.typeTag == Item.Tag.DEVICE) {
                // Render device speaker settings on a separate section
                val operableViewModel = (viewModel as OperableItemSettingsViewModel)
                if (operableViewModel.supportsSpeaker()) {
                    if (!operableViewModel.isSceneMemberMode) {
                        configureSectionForFeatures(SettingsViewModel.ScreenFeatures.SPEAKER, findViewById<LinearLayout>(R.id.mainSettingContainer))
                        findViewById<LinearLayout>(R.id.mainSettingContainer).visibility = View.VISIBLE
                    }
                }
            }

            // Group and Device
            run {
                // Ram in the dimmer on top of any group/device that supports color
                if (viewModel.getSupportedFeaturesForMainSection().isNotEmpty() &&
                    viewModel.item.supportColor() &&
                    (viewModel.isDevice() ||
                            viewModel.isGroup() && viewModel.getSupportedFeaturesForMainSection().size > 2)) {
                    val dimmerView = CurrentSettingsComponent(this)
                    findViewById<LinearLayout>(R.id.generalSettingsContainer).addView(dimmerView)
                }
                // A non-group with both HUE and CCT swaps in the HUE/CCT help for the action bar.
                if (viewModel.getSupportedFeaturesForMainSection().contains(SettingsViewModel.ScreenFeatures.HUE)
                    && viewModel.getSupportedFeaturesForMainSection().contains(SettingsViewModel.ScreenFeatures.CCT)) {
                    if (!viewModel.isGroup()) {
                        setUpHelpActionBar(getString(R.string.title_edit_device), HelpDialog.HelpType.DEVICE_SETTINGS_HUECCT)
                        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                    }
                }
            }

            findViewById<TextView>(R.id.operableItemTitle).apply {
                text = getString(if (viewModel.isDevice()) R.string.device_settings else R.string.group_settings)
                if (viewModel.isGroup()) {
                    this@OperableItemSettingsActivity.findViewById<LinearLayout>(R.id.groupSettingsContainer).addView(setupGroupStatus())
                    // Group status is visible only while canReachRab is true;
                    // BluetoothManagerEvent re-evaluates this.
                    this@OperableItemSettingsActivity.findViewById<LinearLayout>(R.id.groupSettingsContainer).visibility = if (aviOnApplication.canReachRab()) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
            }

            // Render Main Section
            for (section in viewModel.getSupportedFeaturesForMainSection()) {
                // Each feature may add several widgets through configureSectionForFeatures, for
                // example RGBW adds four sliders.
                configureSectionForFeatures(section, findViewById<LinearLayout>(R.id.generalSettingsContainer))
                findViewById<LinearLayout>(R.id.generalSettingsContainerTitle).visibility = View.VISIBLE
            }

            if (viewModel.getSupportedFeaturesForMainSection().isEmpty()) {
                findViewById<LinearLayout>(R.id.generalSettingsContainerTitle).visibility = View.GONE
            }

            configurePresetForSection(
                viewModel.getSupportedFeaturesForMainSection(),
                findViewById<LinearLayout>(R.id.normalPresetViewContainer),
                findViewById<LinearLayout>(R.id.normalPresetContainer))

            // Render Uncommon Section
            if (!viewModel.isGroup()) {
                // Load uncommon settings
                for (section in viewModel.getUncommonFeaturesForMainSection()) {
                    configureSectionForFeatures(section, findViewById<LinearLayout>(R.id.uncommonSettingsContainer))
                }

                if (viewModel.getUncommonFeaturesForMainSection().isEmpty()) {
                    findViewById<LinearLayout>(R.id.uncommonSettingsContainerTitle).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.uncommonSettingsContainerTitle).visibility = View.VISIBLE
                }

                configurePresetForSection(
                    viewModel.getUncommonFeaturesForMainSection(),
                    findViewById<LinearLayout>(R.id.uncommonPresetViewContainer),
                    findViewById<LinearLayout>(R.id.uncommonPresetContainer))
            }

            // Render Others
            if (!viewModel.isSceneMemberMode) {
                for (section in viewModel.getOtherSettings()) {
                    val view = createElement(section)
                    view?.let {
                        findViewById<LinearLayout>(R.id.otherSettingsContainer).addView(it)
                    }

                    findViewById<LinearLayout>(R.id.otherSettingsContainerTitle).visibility = View.VISIBLE
                }

                if (viewModel.getOtherSettings().isEmpty()) {
                    findViewById<LinearLayout>(R.id.otherSettingsContainerTitle).visibility = View.GONE
                }
            } else {
                findViewById<LinearLayout>(R.id.otherSettingsContainerTitle).visibility = View.GONE
            }
        }

        // Render Advanced Section
        if (!viewModel.isSceneMemberMode) {
            for (section in viewModel.getSupportedFeaturesForAdvancedSection()) {
                configureSectionForFeatures(section, findViewById<LinearLayout>(R.id.advancedSettingsContainer))
                findViewById<LinearLayout>(R.id.advancedSettingsContainerTitle).visibility = View.VISIBLE
            }

            if (viewModel.getSupportedFeaturesForAdvancedSection().isEmpty()) {
                findViewById<LinearLayout>(R.id.advancedSettingsContainerTitle).visibility = View.GONE
            }
        }

        // Whatever visibility was set above, the uncommon title, container and preset container
        // end up hidden.
        findViewById<LinearLayout>(R.id.uncommonSettingsContainerTitle).visibility = View.GONE
        findViewById<LinearLayout>(R.id.uncommonSettingsContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.uncommonPresetContainer).visibility = View.GONE

        observePreset()
    }

    /**
     * Only devices get the info dialog. Battery-powered ones get the DISMISS type and others
     * REFRESH_AND_SYNC. fetchDate answers through onDateInfoLoaded, onTimeInfoLoaded or
     * onDateAndTimeNotUpdated, which write into the dialog held in infoDialog.
     */
    private fun showCompleteInfo() {
        if (viewModel.item is Device) {
            infoDialog = InfoDialog_.builder()
                .infoType(if (viewModel.isBatteryPowered()) InfoDialog.InfoType.DISMISS else InfoDialog.InfoType.REFRESH_AND_SYNC)
                .title(viewModel.item.name)
                .hardwareDescriptor((viewModel.item as Device).hardwareDescriptor)
                .shouldDisplayCheckUp(false)
                .build()

            infoDialog?.show(supportFragmentManager, "INFO_DIALOG_FRAGMENT_ID")
            showingInfoView = true

            viewModel.fetchDate(this)
        }
    }

    /**
     * Dismisses any overlay and returns early when unclaimFailDialog is set and not visible. While
     * dialogs may be shown, it offers a prompt where the positive button retries remove and the
     * neutral button asks about force removal.
     */
    private fun unclaimFail() {
        AviOnLogger.d(TAG, "UnClaim fail, dismiss any overlay and show error dialog")

        dismissOverlay()

        // Show the unclaim dialog
        unclaimFailDialog?.let {
            if (!it.isVisible) {
                return
            }
        }

        if (canShowDialogs) {
            PromptDialog().apply {
                configure(
                    { _, which ->
                        when (which) {
                            DialogInterface.BUTTON_POSITIVE -> viewModel.remove()
                            DialogInterface.BUTTON_NEUTRAL -> askForForceRemove()
                        }
                    },
                    R.string.device_not_in_range,
                    R.string.remove_failed,
                    R.string.try_again,
                    R.string.broken_device,
                    R.string.cancel
                )
                show(supportFragmentManager, "com.alvafen.app.device.details.FAIL_REMOVE")
            }
        }
    }

    /**
     * Sends the current time to the device and refetches the date whatever the response code, so
     * the info dialog reflects whatever the device now reports.
     */
    private fun updateDate() {
        getBLEService().setDate(viewModel.item.aviId, DateUtils.get().now(), object : MessageResponseCallback<MessageResponse> {
            override fun onMessageEnd(response: MessageResponse?, messageResponseCode: MessageResponseCode?) {
                viewModel.fetchDate(this@OperableItemSettingsActivity)
            }
        })
    }

    // Applies the level as high trim to all devices of a non-empty group, otherwise to the item itself
    private fun updateLumenPreset(newLevel: Int) {
        // A group with no devices falls through to the single-item call, which sends the item's
        // own id and current dim with the new high trim.
        if (viewModel.isGroup() && (viewModel.item as Group).devices.isNotEmpty()) {
            trimmingViewModel.configureDimmingValuesForGroup(
                    (viewModel.item as Group).devices,
                    TrimmingViewModel.TrimConfiguration.HIGH_TRIM, newLevel, false)
        } else {
            trimmingViewModel.configureDimmingValues(
                    viewModel.item.aviId,
                    TrimmingViewModel.TrimConfiguration.HIGH_TRIM, newLevel,
                    viewModel.item.dim(), false)
        }
    }

    /**
     * Confirming shows progress, force-removes the item and dismisses the overlay; cancelling only
     * dismisses the overlay.
     */
    override fun askForForceRemove() {
        AviOnLogger.d(TAG, "UnClaim ask force remove dialog")
        val promptDialog = PromptDialog()
        promptDialog.configurePositiveNegative(
                DialogInterface.OnClickListener { dialog, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        publishProgress(R.string.unregistering_device, R.string.processing_message)
                        viewModel.forceRemove()
                        dismissOverlay()
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        dismissOverlay()
                    }
                }, R.string.device_broken_text, R.string.broken_device_title, R.string.ok, R.string.cancel)
        promptDialog.show(supportFragmentManager, "com.alvafen.app.device.details.FORCE_REMOVE")
    }

    /**
     * Hides the progress dialog; scenes and scene-member mode simply finish, and every other case
     * navigates to the parent screen.
     */
    override fun backToHome() {
        unpublishProgress()
        if (!viewModel.isSceneMemberMode && !viewModel.isScene()) {
            NavigationUtils.navigateParent(this)
        } else {
            finish()
        }
    }

    /**
     * Expands composite features into sliders: RGB gives R, G and B, RGBW adds W, and HSLCCT gives
     * only the CCT slider. LUMEN adds nothing here because its controls live in the preset
     * section. Every other feature maps to its own createElement result.
     */
    fun configureSectionForFeatures(feature: SettingsViewModel.ScreenFeatures, view: ViewGroup) {
        when (feature) {
            SettingsViewModel.ScreenFeatures.RGB -> {
                createElement(SettingsViewModel.ScreenFeatures.R)?.let { view.addView(it) }
                createElement(SettingsViewModel.ScreenFeatures.G)?.let { view.addView(it) }
                createElement(SettingsViewModel.ScreenFeatures.B)?.let { view.addView(it) }
            }
            SettingsViewModel.ScreenFeatures.RGBW -> {
                createElement(SettingsViewModel.ScreenFeatures.R)?.let { view.addView(it) }
                createElement(SettingsViewModel.ScreenFeatures.G)?.let { view.addView(it) }
                createElement(SettingsViewModel.ScreenFeatures.B)?.let { view.addView(it) }
                createElement(SettingsViewModel.ScreenFeatures.W)?.let { view.addView(it) }
            }
            SettingsViewModel.ScreenFeatures.CCT -> createElement(SettingsViewModel.ScreenFeatures.CCT)?.let { view.addView(it) }
            SettingsViewModel.ScreenFeatures.SATURATION -> createElement(SettingsViewModel.ScreenFeatures.SATURATION)?.let { view.addView(it) }
            SettingsViewModel.ScreenFeatures.HUE -> createElement(SettingsViewModel.ScreenFeatures.HUE)?.let { view.addView(it) }
            SettingsViewModel.ScreenFeatures.HSLCCT -> createElement(SettingsViewModel.ScreenFeatures.CCT)?.let { view.addView(it) }
            SettingsViewModel.ScreenFeatures.LUMEN -> {
            }
            SettingsViewModel.ScreenFeatures.HALO_VIEW_APP_SUPPORT -> createElement(SettingsViewModel.ScreenFeatures.HALO_VIEW_APP_SUPPORT)?.let { view.addView(it) }
            else -> createElement(feature)?.let { view.addView(it) }
        }
    }

    /**
     * The held unclaim overlay takes precedence; otherwise the helper's dialog is hidden.
     * dismissAllowingStateLoss lets this run after the activity state has been saved.
     */
    protected fun dismissOverlay() {
        if (overlayDialog != null) {
            overlayDialog!!.dismissAllowingStateLoss()
            overlayDialog = null
        } else if (overlayDialogHelper.isShowingDialog) {
            overlayDialogHelper.hideDialog()
        }

    }

    @Click(R.id.deviceName)
    override fun editName() {
        // Name and picture edits are blocked in scene-member mode and without editing permission
        // for the item.
        if (!viewModel.isSceneMemberMode && permissionsManager.isEditingAvailable(viewModel.item)) {
            super.editName()
        }
    }

    @Click(R.id.pictureSelection)
    override fun editPicture() {
        if (!viewModel.isSceneMemberMode && permissionsManager.isEditingAvailable(viewModel.item)) {
            super.editPicture()
        }
    }

    override val viewModelInstance: SettingsViewModel
        get() {
        return viewModel
    }

    /**
     * Order matters: resetScreen empties the containers and rebuilds the view models before
     * setupScreen fills them again.
     */
    fun init() {
        resetScreen()
        setupScreen()
    }

    protected fun launchOTAU() {
        OTAHelper.startOTA(viewModel.item, this)
    }

    /**
     * Builds the same UNCLAIM overlay as onDeviceUnclaimProcess; only the fragment tag differs.
     */
    override fun onBatteryDeviceUnclaimProcess() {
        AviOnLogger.d(TAG, "UnClaim show battery dialog")
        overlayDialog = OverlayDialog_.builder()
                .overlayType(OverlayDialog.OverlayType.UNCLAIM)
                .itemName(viewModel.item.name)
                .build()

        if (overlayDialog != null) {
            overlayDialog!!.show(supportFragmentManager, OverlayDialog.OverlayType.UNCLAIM_BATTERY_DEVICE.toString())
        }
    }

    /**
     * Handles the remove confirmation. For a group it marks the removal, shows progress and
     * cancels any active countdown. With the mesh active it removes over Bluetooth, finishing
     * through onGroupRemovedBLE; otherwise it removes locally and on the server with the timeout
     * armed. For a scene it shows saving and removes the scene, which finishes through
     * sceneRemoved. Any other button clears removingGroup.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (removingGroup) {
                groupRemoved = true
                publishProgress(true)
                if (viewModel.item.isActiveCountdown) {
                    (viewModel as GroupSettingsViewModel).cancelActiveCountdown()
                }
                val localService = bleService
                if (localService.isMeshActive) {
                    bleService.removeGroup(viewModel.item.aviId)
                } else {
                    (viewModel as GroupSettingsViewModel).removeGroup(false)
                    removeGroupFromServer()
                }
            } else {
                overlayDialogHelper.showSavingDialog(supportFragmentManager, viewModel.item.name)
                (viewModel as SceneSettingsViewModel).removeScene()
            }
        } else {
            removingGroup = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AviOnLogger.v(TAG, "-> onCreate")

        // The binding must exist before onStart, because configureActivity and the dimming
        // handlers write through it.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_settings)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Scene-member mode gets the base menu only and skips the superclass menu.
        if (viewModel.isSceneMemberMode) {
            menuInflater.inflate(R.menu.menu_base, menu)
            return true
        }

        menuInflater.inflate(R.menu.activity_device_details, menu)
        return super.onCreateOptionsMenu(menu)
    }

    @UiThread
    override fun onDateAndTimeNotUpdated() {
        infoDialog?.let {
            it.updateDate(getString(R.string.no_sync))
            it.updateTime(getString(R.string.no_sync))
        }
    }

    @UiThread
    override fun onDateInfoLoaded(info: String) {
        infoDialog?.run {
            updateDate(info)
        }
    }

    override fun onDeviceUnclaimProcess() {
        AviOnLogger.d(TAG, "UnClaim show AC diaglog")
        overlayDialog = OverlayDialog_.builder().overlayType(OverlayDialog.OverlayType.UNCLAIM).
                itemName(viewModel.item.name).build()
        if (overlayDialog != null) {
            overlayDialog!!.show(supportFragmentManager, OverlayDialog.OverlayType.UNCLAIM.toString())
        }
    }

    /**
     * A sync request pushes the phone's current time to the device.
     */
    fun onEvent(event: SyncInfoEvent) {
        updateDate()
    }

    /**
     * Reports the state of a {@link DiagnoseTool} run
     */
    fun onEventMainThread(event: DiagnoseToolEvent) {
        if (DiagnoseToolEvent.DiagnoseState.FINISHED == event.diagnoseState) {
            Toast.makeText(activity, R.string.diagnose_finished, Toast.LENGTH_SHORT).show()
            // Only test accounts get to see the diagnose results.
            val user = session.user
            val credentials = user.credentials
            if (credentials.isTestAccount) {
                val diagnoseResult = PromptDialog()
                diagnoseResult.configure(DialogInterface.OnClickListener { _, _ -> diagnoseResult.dismiss() },
                        event.result,
                        "DIAGNOSE")
                diagnoseResult.show(supportFragmentManager, "diagnose")
            }
        } else {
            Toast.makeText(activity, R.string.diagnose_started, Toast.LENGTH_SHORT).show()
        }
    }

    @UiThread
    override fun onItemNotFound() {
        AviOnLogger.d(TAG, "UnClaim item not found")
        unclaimFail()
    }

    /**
     * Send message, force OTA and mock success messages do nothing for non-test accounts, but
     * still return true so the item counts as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_remove -> {
                remove()
                true
            }
            R.id.menu_diagnose -> {
                diagnoseTool.diagnose(viewModel.item, session, trackEventExecutor)
                true
            }
            R.id.menu_schedule_repair -> {
                scheduleRepairLauncher.launchDeviceScheduleRepair(supportFragmentManager, viewModel.item.aviId)
                true
            }
            R.id.menu_check_device_issues -> {
                checkDeviceIssuesClicked()
                true
            }
            R.id.menu_send_message -> {
                if(User.getInstance().credentials.isTestAccount) {
                    launchSendTestMessage()
                }
                true
            }
            R.id.menu_sniffer -> {
                SnifferActivity_.intent(this)
                    .itemLocator(viewModel.item.locator)
                    .start()
                true
            }
            R.id.menu_force_ota -> {
                if(User.getInstance().credentials.isTestAccount) {
                    forceOTA()
                }
                true
            }
            R.id.menu_otau -> {
                launchOTAU()
                true
            }
            R.id.menu_info -> {
                viewModel.ping()
                showCompleteInfo()
                true
            }
            R.id.menu_mock_success_messages -> {
                if(User.getInstance().credentials.isTestAccount
                    && viewModel is OperableItemSettingsViewModel) {
                    (viewModel as OperableItemSettingsViewModel).mockForceSuccessMessages = true
                }
                true
            }
            R.id.menu_clone -> {
                CloneConfigurationActivity_.intent(this)
                    .itemLocator(viewModel.item.locator)
                    .start()
                true
            }
            android.R.id.home -> {
                backToHome()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Unless the device was deleted from the check flow, completion dismisses the overlay and
     * leaves the screen.
     */
    @UiThread
    override fun onUnClaimCompleted() {
        if (!deviceDeletedFromCheck) {
            AviOnLogger.i(TAG, "UnClaim completed")
            dismissOverlay()
            backToHome()
        }
    }

    @UiThread
    override fun onUnClaimFail() {
        AviOnLogger.d(TAG, "UnClaim failed: mac address not found")
        unclaimFail()
    }

    /**
     * Scene-member mode uses the superclass preparation only. Otherwise each item is shown or
     * hidden by permissions, account type and item kind. Items that need the device are enabled
     * only while the mesh is active.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {

        if (viewModel.isSceneMemberMode) {
            return super.onPrepareOptionsMenu(menu)
        }

        val prepared = super.onPrepareOptionsMenu(menu)
        if (menu != null) {
            val canShowAdvancedSubmenuItems = getBLEService().isMeshActive
            menu.findItem(R.id.menu_remove)?.let {
                it.isEnabled = isRemoveEnabled()
                it.isVisible = isRemoveEnabled()
            }
            menu.findItem(R.id.menu_send_message)?.let {
                it.isVisible = viewModel.isTestAccount() && viewModel.isDevice()
                it.isEnabled = viewModel.isMeshActive()
            }
            menu.findItem(R.id.menu_force_ota)?.let {
                it.isVisible = viewModel.isTestAccount()
                it.isEnabled = viewModel.isMeshActive()
            }
            menu.findItem(R.id.menu_otau)?.let {
                it.isVisible = viewModel.showOTAMenu()
                // Overrides the line above. OTA shows only when the item is upgradeable, needs a
                // firmware update and showOTAMenu is true; if upgradeable but up to date, it stays
                // hidden.
                it.isVisible = if (viewModel.isUpgradeable() && viewModel.isFirmwareNeedsUpdate()) {
                    viewModel.showOTAMenu()
                } else {
                    false
                }
            }
            menu.findItem(R.id.menu_mock_success_messages)?.let {
                it.isVisible = User.getInstance().credentials.isTestAccount
                    && (viewModel is OperableItemSettingsViewModel)
            }

            menu.findItem(R.id.menu_info)?.let {
                it.isVisible = viewModel.showInfo()
            }

            val authorizedUserHasCapability = if (User.isAuthenticated()) {
                User.getInstance().credentials.hasCapability(Capability.Installer)
            } else {
                false
            }

            menu.findItem(R.id.menu_clone)?.let {
                // Clone requires installer capability and a controller that is not
                // battery-powered. At least one controller must also come back from
                // getControllersOfSameKindAndNonBattery for the current location.
                it.isVisible = authorizedUserHasCapability &&
                    viewModel.isController() &&
                    !(viewModel.item as HardwareDescriptorable).hardwareDescriptor.isBatteryPowered &&
                    CloneConfigurationViewModel.getControllersOfSameKindAndNonBattery(
                        viewModel.item as Controller,
                        session.currentLocation).isNotEmpty()

                it.isEnabled = true
            }

            val authorizedUserIsAviOnInternal = if (User.isAuthenticated()) {
                User.getInstance().credentials.isAviOnTestAccount
            } else {
                false
            }

            menu.findItem(R.id.menu_sniffer)?.let {
                // The sniffer needs both an internal test account and installer capability.
                it.isVisible = authorizedUserIsAviOnInternal &&
                    authorizedUserHasCapability
                it.isEnabled = canShowAdvancedSubmenuItems
            }

            menu.findItem(R.id.menu_diagnose)?.let {
                it.isVisible = permissionsManager.isDiagnoseAvailable() &&
                    viewModel.isDevice()
                it.isEnabled = canShowAdvancedSubmenuItems
            }

            menu.findItem(R.id.menu_schedule_repair)?.let {
                it.isVisible = permissionsManager.isScheduleRepairAvailable() &&
                    viewModel.isDevice() &&
                    User.getInstance().credentials.isAviOnTestAccount
                it.isEnabled = canShowAdvancedSubmenuItems
            }

            menu.findItem(R.id.menu_check_device_issues)?.let {
                it.isVisible = viewModel.isDevice() && !viewModel.isBatteryPowered() && !AviOnApplication.isHaloBranding()
                it.isEnabled = canShowAdvancedSubmenuItems
            }
        }
        return prepared
    }

    @UiThread
    override fun onTimeInfoLoaded(hour: String) {
        infoDialog?.updateTime(hour)
    }

    override fun onResume() {
        super.onResume()
        AviOnLogger.v(TAG, "-> onResume")
        // Dialogs may be shown and unclaim receivers listen only while resumed; onPause reverses
        // both.
        canShowDialogs = true
        viewModel.unclaimProcess.registerReceivers()
    }

    override fun onStart() {
        super.onStart()
        AviOnLogger.v(TAG, "-> onStart")
        // Receivers and the event bus are registered before configureActivity, so broadcasts
        // during setup already reach the activity.
        BluetoothLeServiceAction.ON_GROUP_UPDATED.register(this, groupUpdatedReceiver)
        BluetoothLeServiceAction.ON_GROUP_REMOVED.register(this, onGroupRemovedReceiver)
        LocalBroadcastManager.getInstance(this).registerReceiver(changesBroadcastReceiver, IntentFilter(ChangesExecutor.MODEL_UPDATED))
        eventManager.register(this)
        configureActivity()
    }

    override fun onStop() {
        super.onStop()
        AviOnLogger.v(TAG, "-> onStop")
        BluetoothLeServiceAction.ON_GROUP_UPDATED.unregister(this, groupUpdatedReceiver)
        BluetoothLeServiceAction.ON_GROUP_REMOVED.unregister(this, onGroupRemovedReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changesBroadcastReceiver)
        // Leaving the screen hides the progress dialog and posts the current item as an updated
        // model before the bus subscription ends.
        publishProgress(false)
        eventManager.post(UpdatedModelEvent<OperableItem>(viewModel.item));
        eventManager.unregister(this)
    }

    override fun onPause() {
        super.onPause()
        AviOnLogger.v(TAG, "-> onPause")
        canShowDialogs = false
        viewModel.unclaimProcess.unRegisterReceivers()
        // Clearing this makes the next onStart rebuild even a device screen.
        dataLoaded = false

        KeyboardUtils.dismissKeyboard(getActivity(), getActivity().currentFocus)
        infoDialog?.let {
            it.dismiss()
            infoDialog = null
        }
        // A progress dialog is dismissed and dropped only if it is still showing.
        progressDialog?.let {
            if (it.isShowing) {
                it.dismiss()
                progressDialog = null
            }
        }
    }

    @Click(R.id.powerOffButton)
    fun powerOff() {
        // Requires the control permission for the item's kind; turning a group off also clears its
        // mixed-dim flag.
        if ((viewModel.isDevice() && permissionsManager.isDeviceControlAvailable()) || (viewModel.isGroup() && permissionsManager.isGroupControlAvailable()) ||
            (viewModel.isScene() && permissionsManager.isScenesControlAvailable())) {

            //Reset the mixedDim flag in groups
            if(viewModel.isGroup()) {
                (viewModel.item as Group).hasMixedDim = false
            }
            viewModel.turnOff(true)
        }
    }

    @Click(R.id.onButton)
    fun powerOn() {
        // Same permission gate as powerOff, written as early return; groups lose the mixed-dim
        // flag before turning on.
        if (!(viewModel.isDevice() && permissionsManager.isDeviceControlAvailable()) &&
                !(viewModel.isGroup() && permissionsManager.isGroupControlAvailable()) &&
                !(viewModel.isScene() && permissionsManager.isScenesControlAvailable())) {
            return
        }

        if (viewModel.isGroup()) {
            (viewModel.item as Group).setHasMixedDim(false)
        }

        viewModel.turnOn(true)
    }

    @Click(R.id.onOffButton)
    fun powerOnOff() {
        if (!(viewModel.isDevice() && permissionsManager.isDeviceControlAvailable()) &&
                !(viewModel.isGroup() && permissionsManager.isGroupControlAvailable()) &&
                !(viewModel.isScene() && permissionsManager.isScenesControlAvailable())) {
            return
        }

        // Toggles by the view model's current isOn and updates the button's selected state at
        // once, without waiting for the device.
        if (viewModel.isOn()) {
            viewModel.turnOff(true)
            (findViewById<View>(R.id.onOffButton) as RelativeLayout).isSelected = false
        } else {
            viewModel.turnOn(true)
            (findViewById<View>(R.id.onOffButton) as RelativeLayout).isSelected = true
        }
    }

    /**
     * Uses the remove-group message as title; an exception while resolving it is printed and no
     * dialog change happens.
     */
    fun publishProgress(show: Boolean) {
        try {
            publishProgress(show, resources.getString(R.string.remove_group_message))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Showing keeps a dialog that is already visible instead of stacking another. Hiding dismisses
     * it but keeps the reference, so the next show sees it as not showing and creates a new one.
     */
    protected fun publishProgress(show: Boolean, message: String) {
        if (show) {
            // Keep the dialog that is already on screen
            if (progressDialog != null && progressDialog!!.isShowing) {
                return
            }
            progressDialog = ProgressDialog.show(this, message,
                    resources.getString(R.string.processing_message), true)
        } else {
            if (progressDialog != null) {
                progressDialog!!.dismiss()
            }
        }
    }

    override fun remove() {
        // Keeps the screen on for the removal. Devices are removed at once; groups and scenes
        // first go through a confirmation dialog whose buttons reach onClick.
        ScreenUtils.keepScreenON(TAG, window, true)

        if (viewModel.isDevice()) {
            viewModel.remove()
        } else {
            val confirmationDialog = ConfirmationDialog()

            if (viewModel.isGroup()) {
                confirmationDialog.configure(this, R.string.dialog_remove_group_title,
                        R.string.dialog_remove_group_text, R.string.dialog_remove_device_ok)
                removingGroup = true
            } else {
                confirmationDialog.configure(this,
                        R.string.dialog_remove_scene_text,
                        R.string.dialog_remove_device_ok,
                        R.string.dialog_remove_device_ok)
            }

            confirmationDialog.show(supportFragmentManager, REMOVE_TAG)
        }
    }

    /**
     * Hides the overlay in safe mode and finishes only from its onFinish callback, so the activity
     * does not close under the dialog.
     */
    fun sceneRemoved() {
        AviOnLogger.d(TAG, "sceneRemoved")
        overlayDialogHelper.hideDialogSafeMode(object : OverlayDialogHelper.DialogCallback() {
            override fun onFinish() {
                finish()
            }
        })
    }

    override fun updateName(deviceName: String) {
        viewModel.changeName(deviceName)

        // The renamed item is also reported to the changes service.
        aviOnApplication.changesService.itemUpdated(viewModel.item)
    }

    fun onEvent(refreshInfoEvent: RefreshInfoEvent) {
        viewModel.fetchDate(this)
    }

    /**
     * Bluetooth state changes enable the lumen section and re-check whether group status is
     * visible.
     */
    override fun onEvent(bluetoothManagerEvent: BluetoothManagerEvent) {
        super.onEvent(bluetoothManagerEvent)

        lumenPresetSectionView?.setEnabled(bluetoothManagerEvent.isEnable)

        groupStatusSectionView?.setVisibility(if (aviOnApplication.canReachRab()) View.VISIBLE else View.GONE)
    }

    /**
     * Hidden when the built section has no configured presets. It follows the color mode for
     * candlelight items, and preset taps count as user actions.
     */
    private fun setupPresetsViewSection(screenFeatures: SettingsViewModel.ScreenFeatures, dimmingDataObserver: MutableLiveData<DimmingViewDataItem>): PresetSectionComponent {
        return PresetSectionComponent(this).also {
            val build = it.build(viewModel.item, this.featureToColorMode(screenFeatures), dimmingDataObserver)
            it.setVisibility(if (build.getConfiguredPresets().size > 0) View.VISIBLE else View.GONE)

            if (viewModel.supportsCandlelight()) {
                build.observeColorMode(viewModel.getCurrentColorModeObservable())
            }

            it.menuAction.observe(this, Observer { handlePresetAction(it!!, true) })
            it.setEnabled(permissionsManager.isControlAvailable(viewModel.item))
        }
    }

    /**
     * Only when the scene mode was created here does an operation update post a sticky scene edit
     * event with the view model's modifier.
     */
    fun onEvent(event: UpdatedOperationEvent) {
        if (viewModel.inSceneModeCreated) {
            eventManager.postSticky(SceneEditEvent(viewModel.getSceneModifiedFun()))
        }
    }

    /**
     * A connection change forces a full rebuild, devices included, by clearing dataLoaded first.
     */
    fun onEventMainThread(event: ConnectionEvent) {
        AviOnLogger.v(TAG, "ConnectionEvent received, state: " + event.isConnected)
        dataLoaded = false
        configureActivity()
    }

    fun onEvent(event: DismissOverlayEvent) {
        overlayDialogHelper.hideGenericDialogImmediate()
        dismissOverlay()
    }

    /**
     * Resends the last lumen high-dim level stored by handleLumenPresetAction, or 255 if none was
     * stored.
     */
    fun onEvent(event: RetryEvent) {
        updateLumenPreset(lumenHighDimToRetry)
    }

    /**
     * Dimming reads for other items are ignored; a read for this item refreshes its live data.
     */
    fun onEvent(update: ReadDimmingEvent) {
        if (update.getOperableItem().aviId == viewModel.item.aviId) {
            viewModel.fillLiveDataItem(viewModel.item)
        }
    }

    fun onEvent(colorChangedEvent: ColorChangedEvent) {
        if (colorChangedEvent.belongsTo(viewModel.item)) {
            viewModel.fillLiveDataItem(viewModel.item)
        }
    }

    fun onEvent(sceneExecutedEvent: SceneExecutedEvent) {
        connectionMessage?.showSceneAction(sceneExecutedEvent.on)
    }

    /**
     * Each button acts only with Bluetooth speaker configuration permission and otherwise shows
     * the action-unavailable dialog. Master and satellite update the view before the mode message
     * is sent.
     */
    inner class SpeakerSettingsCallback : SpeakerSettingsComponent.Callback {

        override fun onMasterButtonClicked() {
            if (permissionsManager.isDeviceConfigurationBtSpeakerAvailable()) {
                speakerSettingsView.setAsMasterMode()
                (viewModel as OperableItemSettingsViewModel).sendSpeakerModeMessage(SpeakerModeMessageResponse.SpeakerMode.MASTER)
            } else {
                ActionUnavailableDialog.show(this@OperableItemSettingsActivity)
            }
        }

        override fun onPairButtonClicked() {
            if (permissionsManager.isDeviceConfigurationBtSpeakerAvailable()) {
                // The reaching message appears with the mesh active; without the mesh, the
                // pairing-through-RAB message appears only when RAB is reachable. The pairing
                // message is sent in either case.
                if (bleService.isMeshActive()) {
                    userMessage.showReachingSpeaker()
                } else {
                    if ((application as AviOnApplication).canReachRab()) {
                        userMessage.showBluetoothPairingThroughRAB()
                    }
                }

                (viewModel as OperableItemSettingsViewModel).sendSpeakerPairingMessage()
            } else {
                ActionUnavailableDialog.show(this@OperableItemSettingsActivity)
            }
        }

        override fun onSatelliteButtonClicked() {
            if (permissionsManager.isDeviceConfigurationBtSpeakerAvailable()) {
                speakerSettingsView.setAsSatelliteMode()
                (viewModel as OperableItemSettingsViewModel).sendSpeakerModeMessage(SpeakerModeMessageResponse.SpeakerMode.SATELLITE)
            } else {
                ActionUnavailableDialog.show(this@OperableItemSettingsActivity)
            }
        }
    }

    companion object {
        private val TAG = OperableItemSettingsActivity::class.java.simpleName
    }

}
