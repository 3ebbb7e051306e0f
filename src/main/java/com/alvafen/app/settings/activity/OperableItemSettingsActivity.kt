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

@EActivity
open class OperableItemSettingsActivity : ItemSettingsActivity(), UnclaimInterface,
    DialogInterface.OnClickListener, Subscriber, OnDateTimeUpdateEvent {

    @Extra("com.alvafen.app.device.details.DEVICE")
    protected lateinit var locator: ItemLocator
    @Extra
    var sceneLocator: ItemLocator? = null

    @Bean
    lateinit var viewModel: SettingsViewModel
    @Bean
    lateinit var trimmingViewModel: TrimmingViewModel

    @Bean
    protected lateinit var overlayDialogHelper: OverlayDialogHelper
    internal var deviceDeletedFromCheck: Boolean = false

    private var presetManager = PresetManager()
    private lateinit var speakerSettingsView: SpeakerSettingsComponent
    private var overlayDialog: OverlayDialog? = null

    private var showingInfoView: Boolean = false
    private var dataLoaded: Boolean = false
    private var removingGroup = false

    private var infoDialog: InfoDialog? = null
    private var progressDialog: ProgressDialog? = null
    private var unclaimFailDialog: PromptDialog? = null

    /**
     * Limits favorite toggles to one per 1000 ms.
     */
    internal val favoritesThrottler = ThrottledCommand.create(1000)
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
    private var groupRemoved: Boolean = false

    private var lumenHighDimToRetry: Int = 255

    private lateinit var binding: ActivitySettingsBinding
    private var canShowDialogs: Boolean = false
    private val REMOVE_TAG = "com.alvafen.app.group.REMOVE"
    private val SATURATION_VAL_MAX = 255
    private val DIMMING_VAL_MAX = 255
    private val HUE_VAL_MAX = 359
    private val REMOVE_TIMEOUT = 15000
    /**
     * Throttle window of 15000 ms, the same value as REMOVE_TIMEOUT.
     */
    private val removeTimeout = ThrottledCommand.create(15000)

    private val groupUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            AviOnApplication.getInstance().changesService.itemUpdated(viewModel.item)
        }
    }

    private val onGroupRemovedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Removal broadcasts are acted on only after this screen has started a group removal.
            if (groupRemoved) {
                onGroupRemovedBLE(intent)
            }
        }
    }

    private val changesBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Acts only while a group removal started here is pending, like the BLE receiver
            // above.
            if (groupRemoved) {
                onGroupRemoved(intent)
            }

        }
    }

    /**
     * Returns true for a device only if its product has HSLCCT presets. For a group it returns
     * true only if every member's product has them, so an empty group yields true. Any other item
     * type yields false.
     */
    private fun checkContainPresets(
        item: OperableItem,
        screenFeatures: SettingsViewModel.ScreenFeatures
    ): Boolean {
        var hasPresets = true
        var hdu = HardwareDescriptorUtils()
        if (item.typeTag == Item.Tag.DEVICE) {
            hdu.init(item as HardwareDescriptorable)
            return presetManager.getPresetsForProduct(
                product = hdu.getProduct(),
                type = PresetType.HSLCCT
            ).isNotEmpty()
        } else if (item.typeTag == Item.Tag.GROUP) {
            // One HardwareDescriptorUtils is re-initialised for each member, so each lookup uses
            // that member's product.
            for (device in (item as Group).devices) {
                hdu.init(device)
                hasPresets =
                    hasPresets && presetManager.getPresetsForProduct(
                        product = hdu.getProduct(),
                        type = PresetType.HSLCCT
                    ).isNotEmpty()
            }
            return hasPresets
        }
        return false
    }

    internal fun checkDeviceIssuesClicked() {
        userMessage.showReachingDevice()
        val data: LiveData<Int> = (viewModel as OperableItemSettingsViewModel).checkDeviceIssues()
        val observer = object : Observer<Int> {
            override fun onChanged(result: Int?) {
                // The observer removes itself on the first emitted value, so the reaching-device
                // message is dismissed once. The result value is ignored, and null counts as done
                // too.
                data.removeObserver(this)
                userMessage.dismiss()
            }
        }
        data.observe(this, observer)
    }

    private fun configureActivity() {
        initViewModels()
        //ONLY LOAD LIGHT DETAILS ONCE WHEN INIT FOR DEVICE - groups are reloaded every time
        if (viewModel.isGroup || !dataLoaded) {
            init()
            dataLoaded = true
        }

        // Reads the item before binding, so the binding below gets the value after read() has run.
        viewModel.read()

        binding.operableitem = viewModel.liveDataItem.value

        findViewById<SettingsHeader>(R.id.settingsHeader).setSceneMode(viewModel.isSceneMemberMode)
        findViewById<SettingsHeader>(R.id.settingsHeader).setDeviceType(viewModel.item.typeTag)
        findViewById<SettingsHeader>(R.id.settingsHeader).setItemFavChangeListener(object :
            SettingsHeader.FavoriteChangeListener {

            override fun favoriteClicked() {
                // Favorite taps are dropped while the info view is shown.
                if (showingInfoView) {
                    return
                }
                // Throttled to one toggle per 1000 ms, so rapid taps don't flip the favorite back
                // and forth.
                favoritesThrottler.execute {
                    viewModel.toggleFavorite()
                }
            }

        })


        findViewById<LinearLayout>(R.id.onOffButtonGroups).isEnabled =
            permissionsManager.isControlAvailable(viewModel.item)
        // Groups and scenes get separate on and off buttons. Single devices get the one toggle
        // below, so exactly one of the two layouts is visible.
        findViewById<LinearLayout>(R.id.onOffButtonGroups).visibility =
            if (viewModel.isGroup || viewModel.isScene) {
                View.VISIBLE
            } else {
                View.GONE
            }
        // Enabled by the same control permission as the group buttons.
        findViewById<RelativeLayout>(R.id.onOffButton).isEnabled =
            permissionsManager.isControlAvailable(viewModel.item)
        findViewById<RelativeLayout>(R.id.onOffButton).visibility =
            if (viewModel.isGroup || viewModel.isScene) {
                View.GONE
            } else {
                View.VISIBLE
            }

        findViewById<RelativeLayout>(R.id.onButtonGroups).isEnabled =
            permissionsManager.isControlAvailable(viewModel.item)
        findViewById<RelativeLayout>(R.id.offButtonGroups).isEnabled =
            permissionsManager.isControlAvailable(viewModel.item)

    }
    private fun configurePresetForSection(screenFeaturesTmp: ArrayList<ScreenFeatures>, presetScreenFeatures: LinearLayout, devicesPreset: LinearLayout) {
        //if both CCT and HUE use HueCct preset
        if (screenFeaturesTmp.contains(ScreenFeatures.CCT) && screenFeaturesTmp.contains(ScreenFeatures.HUE)) {
            // A combined HSLCCT preset section replaces separate CCT and HUE sections only when
            // every product involved has HSLCCT presets. If not, neither section is added.
            if (checkContainPresets(viewModel.item, ScreenFeatures.HSLCCT)) {
                presetScreenFeatures.addView(
                    setupPresetsViewSectionWithDimming(
                        ScreenFeatures.HSLCCT,
                        viewModel.dimmingObservable,
                        viewModel.hueObservable,
                        viewModel.saturationObservable,
                        viewModel.CCTObservable,
                        viewModel.presetObservable
                    )
                )
            }
        } else {
            if (screenFeaturesTmp.contains(ScreenFeatures.CCT)) {
                val included = setupPresetsViewSection(ScreenFeatures.CCT, viewModel.CCTObservable)
                // The CCT section is added only if setup left it visible, while the HUE section
                // below is always added.
                if (included.visibility == View.VISIBLE) {
                    presetScreenFeatures.addView(included)
                }
            }
            if (screenFeaturesTmp.contains(ScreenFeatures.HUE)) {
                presetScreenFeatures.addView(
                    setupPresetsViewSection(
                        ScreenFeatures.HUE,
                        viewModel.hueObservable
                    )
                )
            }
        }
        if (screenFeaturesTmp.contains(ScreenFeatures.RGB)) {
            presetScreenFeatures.addView(setupPresetsViewSection(ScreenFeatures.RGB, viewModel.rValueObservableItem, viewModel.gValueObservableItem, viewModel.bValueObservableItem, null, viewModel.presetObservable))
        }
        if (screenFeaturesTmp.contains(ScreenFeatures.RGBW)) {
            presetScreenFeatures.addView(setupPresetsViewSection(ScreenFeatures.RGBW, viewModel.rValueObservableItem, viewModel.gValueObservableItem, viewModel.bValueObservableItem, viewModel.wValueObservableItem, viewModel.presetObservable))
        }
        // Lumen presets are not offered while editing a scene member.
        if (screenFeaturesTmp.contains(ScreenFeatures.LUMEN) && !viewModel.isSceneMemberMode) {
            presetScreenFeatures.addView(setupLumenPresetsViewSection())
            presetScreenFeatures.isEnabled = viewModel.shouldUseLumenPresets() ?: true
        }

        //SHOW hide ONLY PRESETS SECTION IF HUE/CCT OR PRESETS POPULATED
        val lpcont = findViewById<LinearLayout>(R.id.presetSettingsContainerTitle)
        val presetViewContainer = findViewById<LinearLayout>(R.id.normalPresetViewContainer)

        // The title is hidden when the preset container has no sections. With none of the features
        // above, nothing was added to it.
        lpcont.visibility = if (presetViewContainer.childCount < 1) View.GONE else View.VISIBLE
        val spCont = findViewById<LinearLayout>(R.id.normalPresetViewContainer)
        // Uses the same container's child count, so the devices preset area is shown or hidden
        // together with the title.
        devicesPreset.visibility = if (spCont.childCount < 1) View.GONE else View.VISIBLE
        // Sections can be seen but not used by users without control permission for this item.
        presetScreenFeatures.isEnabled =
            permissionsManager.isControlAvailable(viewModel.item)
    }

    companion object {
        private val TAG = OperableItemSettingsActivity::class.java.simpleName
    }

}
