package com.alvafen.app.settings.activity

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.alvafen.R
import com.alvafen.app.ble.BluetoothLeServiceActionParam
import com.alvafen.app.changes.ChangesExecutor
import com.alvafen.app.common.ThrottledCommand
import com.alvafen.app.common.UnclaimInterface
import com.alvafen.app.settings.common.GroupStatusSectionComponent
import com.alvafen.app.settings.common.LumenPresetSectionComponent
import com.alvafen.app.settings.common.PresetSectionComponent
import com.alvafen.app.settings.model.DimmingViewDataItem
import com.alvafen.app.settings.model.ItemViewData
import com.alvafen.app.settings.model.LumenPresetAction
import com.alvafen.app.settings.model.PresetAction
import com.alvafen.app.settings.model.PresetViewDataItem
import com.alvafen.app.settings.model.SpeakerViewDataItem
import com.alvafen.app.settings.model.TrimViewDataItem
import com.alvafen.app.settings.router.Router
import com.alvafen.app.settings.viewmodel.GroupSettingsViewModel
import com.alvafen.app.settings.viewmodel.OnDateTimeUpdateEvent
import com.alvafen.app.settings.viewmodel.OperableItemSettingsViewModel
import com.alvafen.app.settings.viewmodel.SceneSettingsViewModel
import com.alvafen.app.settings.viewmodel.SettingsViewModel
import com.alvafen.app.settings.viewmodel.SettingsViewModel.ScreenFeatures
import com.alvafen.event.Subscriber
import com.alvafen.rest.PushChanges
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity

// This file is part 4 of 8 of the OperableItemSettingsActivity class. It holds the
// observers that feed settings view models into handlers, the removal flow for groups,
// and the builders that assemble the group status, lumen preset and preset sections.
// Members used here but declared in other parts:
//   private fun featureToColorMode(features: SettingsViewModel.ScreenFeatures): CompletePresetsView.COLOR_MODE
//   private fun handleGValueChange(item: DimmingViewDataItem?)
//   private fun handleHueChange(item: DimmingViewDataItem?)
//   private fun handleLumenPresetAction(action: LumenPresetAction)
//   private fun handleOperableItem(data: ItemViewData?)
//   private fun handlePresetAction(action: PresetAction, z: Boolean)
//   private fun handlePresetSelection(item: PresetViewDataItem?)
//   private fun handleRValueChange(item: DimmingViewDataItem?)
//   private fun handleReachingSpeakerChange(z: Boolean)
//   private fun handleSaturationChange(item: DimmingViewDataItem?)
//   private fun handleSpeakerChange(item: SpeakerViewDataItem?)
//   private fun handleTrimChange(item: TrimViewDataItem?)
//   private fun handleWValueChange(item: DimmingViewDataItem?)
//   private fun initViewModels()
//   fun publishProgress(z: Boolean)
@EActivity
open class OperableItemSettingsActivity : ItemSettingsActivity(), UnclaimInterface, DialogInterface.OnClickListener, Subscriber, OnDateTimeUpdateEvent {

    private var groupStatusSectionView: GroupStatusSectionComponent? = null
    private lateinit var lumenPresetSectionView: LumenPresetSectionComponent

    @Bean
    lateinit var router: Router

    @Bean
    lateinit var viewModel: SettingsViewModel

    private val removeTimeout = ThrottledCommand()

    /**
     * Every observe call is bound to this activity's lifecycle, so LiveData delivers only while
     * the activity is started and removes the observer on destroy.
     */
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

    private fun observeOperableItemHeader() {
        // When getOperableItem() returns null, nothing is observed and the header is never
        // updated.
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
        viewModel.getSpeakerObservableItem().observe(this, object : Observer<SpeakerViewDataItem> {
            override fun onChanged(item: SpeakerViewDataItem?) {
                handleSpeakerChange(item)
            }
        })

        // The reaching-speaker stream exists only on OperableItemSettingsViewModel, so other view
        // models skip it.
        if (viewModel is OperableItemSettingsViewModel) {
            (viewModel as OperableItemSettingsViewModel).reachingSpeaker.observe(this, object : Observer<Boolean> {
                override fun onChanged(item: Boolean?) {
                    // A null value throws here, so the view model must only post non-null
                    // booleans.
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
     * Only a DELETE change action cancels the pending removal timeout, but progress is hidden and
     * the screen closes for any action. The CHANGE_ACTION extra must be present, or the non-null
     * cast throws.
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
        // A missing GROUP_ID extra reads as 0. Broadcasts for any group other than this item's are
        // ignored.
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
     * The timeout is armed right after the server request starts. If no DELETE change arrives
     * through onGroupRemoved to cancel it, removeGroupTimeoutError shows a generic error and
     * closes the screen.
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

    private fun resetScreen() {
        // View models are initialised before the containers are cleared, so the rebuild that
        // follows works from fresh model state.
        initViewModels()

        findViewById<LinearLayout>(R.id.mainSettingContainer)!!.removeAllViews()
        findViewById<LinearLayout>(R.id.generalSettingsContainer)!!.removeAllViews()
        findViewById<LinearLayout>(R.id.uncommonSettingsContainer)!!.removeAllViews()
        findViewById<LinearLayout>(R.id.otherSettingsContainer)!!.removeAllViews()
        findViewById<LinearLayout>(R.id.advancedSettingsContainer)!!.removeAllViews()
        findViewById<LinearLayout>(R.id.normalPresetViewContainer)!!.removeAllViews()
        findViewById<LinearLayout>(R.id.uncommonPresetViewContainer)!!.removeAllViews()

        // Action observers registered with this activity as owner are dropped, so that rebuilding
        // the sections does not leave a second observer on the same LiveData.
        if (viewModel.isScene) {
            (viewModel as SceneSettingsViewModel).sceneAction.removeObservers(this@OperableItemSettingsActivity)
        }

        // The group settings container is cleared only for groups; other item types leave it
        // untouched.
        if (viewModel.isGroup) {
            findViewById<LinearLayout>(R.id.groupSettingsContainer)!!.removeAllViews()
            (viewModel as GroupSettingsViewModel).groupAction.removeObservers(this@OperableItemSettingsActivity)
        }
    }

    /**
     * This can return null when build() yields no view. The status then follows dimmingObservable
     * for as long as the component lives.
     */
    private fun setupGroupStatus(): View? {
        val component = GroupStatusSectionComponent(this)
        // Group control availability is read once, when the section is built.
        groupStatusSectionView =
            component.build(viewModel.item, permissionsManager.isGroupControlAvailable)
        groupStatusSectionView?.observe(viewModel.dimmingObservable)
        return groupStatusSectionView
    }

    private fun setupLumenPresetsViewSection(): LumenPresetSectionComponent {
        lumenPresetSectionView = LumenPresetSectionComponent(this)
        lumenPresetSectionView.build(viewModel.itemForLumenPresets, viewModel.lumenPresets)
        lumenPresetSectionView.menuAction.observe(this, object : Observer<LumenPresetAction> {
            override fun onChanged(item: LumenPresetAction?) {
                // A null menu action throws here, so the component must not emit null.
                handleLumenPresetAction(item!!)
            }
        })
        // The enabled state reflects whether the mesh is active at build time only; this method
        // does not update it afterwards.
        lumenPresetSectionView.setEnabled(bleService.isMeshActive())
        return lumenPresetSectionView
    }

    private fun setupPresetsViewSection(
        mode: ScreenFeatures,
        hueData: MutableLiveData<DimmingViewDataItem>,
        saturationData: MutableLiveData<DimmingViewDataItem>,
        wValueData: MutableLiveData<DimmingViewDataItem>,
        rValueData: MutableLiveData<DimmingViewDataItem>,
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
        // Control permission is checked once, when the section is built.
        component.setEnabled(permissionsManager.isControlAvailable(viewModel.item))
        return component
    }

    /**
     * Unlike setupPresetsViewSection, this path takes dimming and trim streams, and the W and R
     * streams here may carry null items.
     */
    private fun setupPresetsViewSectionWithDimming(
        mode: ScreenFeatures,
        dimming: MutableLiveData<DimmingViewDataItem>,
        trim: MutableLiveData<DimmingViewDataItem>,
        wValueData: MutableLiveData<DimmingViewDataItem?>,
        rValueData: MutableLiveData<DimmingViewDataItem?>,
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
        // The color mode stream is observed only for items that support candlelight.
        if (viewModel.supportsCandlelight()) {
            view.observeColorMode(viewModel.currentColorModeObservable)
        }

        component.menuAction.observe(this, object : Observer<PresetAction> {
            override fun onChanged(item: PresetAction?) {
                // A null preset action throws here, as in setupPresetsViewSection.
                handlePresetAction(item!!, true)
            }
        })
        component.setEnabled(permissionsManager.isControlAvailable(viewModel.item))
        return component
    }
}
