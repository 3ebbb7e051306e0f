package com.alvafen.app.settings.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import androidx.lifecycle.Observer
import com.alvafen.R
import com.alvafen.app.PermissionsManager
import com.alvafen.app.common.ActionUnavailableDialog
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.common.UnclaimInterface
import com.alvafen.app.common.ViewModel
import com.alvafen.app.device.details.TrimmingViewModel
import com.alvafen.app.device.test.SendTestMessageActivity_
import com.alvafen.app.settings.common.SpeakerSettingsComponent
import com.alvafen.app.settings.model.CandlelightViewDataItem
import com.alvafen.app.settings.model.DimmingViewDataItem
import com.alvafen.app.settings.model.GroupAction
import com.alvafen.app.settings.model.ItemViewData
import com.alvafen.app.settings.model.LumenPresetAction
import com.alvafen.app.settings.model.MenuAction
import com.alvafen.app.settings.model.PresetAction
import com.alvafen.app.settings.model.PresetViewDataItem
import com.alvafen.app.settings.model.SceneAction
import com.alvafen.app.settings.model.SpeakerViewDataItem
import com.alvafen.app.settings.model.TrimViewDataItem
import com.alvafen.app.settings.viewmodel.OnDateTimeUpdateEvent
import com.alvafen.app.settings.viewmodel.OperableItemSettingsViewModel
import com.alvafen.app.settings.viewmodel.SettingsViewModel
import com.alvafen.app.settings.viewmodel.SettingsViewModel.ScreenFeatures
import com.alvafen.databinding.ActivitySettingsBinding
import com.alvafen.domain.Device
import com.alvafen.domain.Item
import com.alvafen.domain.ItemLocator
import com.alvafen.event.Subscriber
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.android.synthetic.main.activity_settings.*
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.UiThread

@EActivity
open class OperableItemSettingsActivity : ItemSettingsActivity(), UnclaimInterface,
    DialogInterface.OnClickListener, Subscriber, OnDateTimeUpdateEvent {

  companion object

  @Bean
  protected lateinit var overlayDialogHelper: OverlayDialogHelper

  @Extra("com.alvafen.app.device.details.DEVICE")
  protected lateinit var locator: ItemLocator

  @Bean
  lateinit var trimmingViewModel: TrimmingViewModel

  private lateinit var binding: ActivitySettingsBinding

  private lateinit var speakerSettingsView: SpeakerSettingsComponent

  private var lumenHighDimToRetry = 255

  @JvmField
  @Extra
  var sceneLocator: ItemLocator? = null

  @Bean
  lateinit var viewModel: SettingsViewModel

  private val DIMMING_VAL_MAX = 255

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

    // Header observation reads viewModel, so it must follow the build above.
    observeOperableItemHeader()
  }

  private fun handleTrimmingState(state: ViewModel.ModelState?) {
    when {
      // Saving wins over error and saved because the branches are checked in order. Both !! throw
      // if the state or its saving flag is null. The first saving state opens the overlay, and
      // later ones reuse the open one.
      state!!.isSavingDialogShown!! -> {
        if (!overlayDialogHelper.isShowingDialog()) {
          overlayDialogHelper.showGenericSavingDialog(supportFragmentManager)
        } else {
          overlayDialogHelper.updateToGenericSavingDialog()
        }
      }
      // Error and saved states only change an overlay already on screen. They never open one.
      state.isErrorDialogShown -> {
        overlayDialogHelper.updateToGenericSaveErrorDialog()
      }
      state.isSavedDialogShown -> {
        overlayDialogHelper.updateToGenericSavedDialog()
      }
    }
  }

  /**
   * Removal rights depend on the item kind: claiming for devices, group creation for groups, and
   * scene creation for everything else. The cast relies on isDevice() meaning the item is a
   * Device.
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

  private fun observeOperableItemHeader() {
    viewModel.itemSummaryObservable.observe(this, Observer { operableItem ->
      handleOperableItem(operableItem)
    })
  }
  
  private fun onOperableItemFunctionSelected(features: ScreenFeatures) {
    // Remove skips the speaker permission check. The speaker screen is blocked only for
    // non-admins.
    if (features == ScreenFeatures.REMOVE_ACTION) {
        removeGroupFromServer()
    } else if (!permissionsManager.isSpeakerAdminedForUser() && features == ScreenFeatures.SPEAKER) {
      showSpeakerPermissionErrorMessage()
    } else {
      (viewModel as OperableItemSettingsViewModel).onLaunchSettingsScreen(features)
    }
  }
  
  private fun showSpeakerPermissionErrorMessage() {
    val permissionErrorMessage = PermissionErrorMessage_(applicationContext)
        .build(PermissionsManager.Permission.ADMIN, this)
    val fragmentManager = supportFragmentManager
    permissionErrorMessage.show(fragmentManager, null)
  }

  
  override fun sceneReady(mesh: Int){
    // The no-connectivity view is shown only when the mesh value is 0 and the user has not pressed
    // a button.
    if (!speakerSettingsView.hasUserPressedBtn() && mesh == 0) {
      speakerSettingsView.showAsNoConnectivity()
    }
  }


  final override fun sceneRemoved(){
  }


  private fun launchSendTestMessage(){
    SendTestMessageActivity_.intent(this)
        .deviceId(viewModel.item.aviId)
        .start()
  }


  /**
   * Candlelight counts as inactive while its observable holds no value.
   */
  private fun updateLumenPreset(highDim: Int) {
    (viewModel as OperableItemSettingsViewModel)
        .onUpdateLumenPreset(highDim, viewModel.candlelightObservable.value != null
            && viewModel.candlelightObservable.value!!.isActive)
  }


  fun getUnclaimWord(): String {
    return getString(R.string.remove)
  }

  fun unclaim() {
    removeGroupFromServer()
  }

  private fun removeGroupFromServer() {
    // Nothing is removed until the positive button is pressed; the negative button only closes the
    // dialog. Each text uses the scene variant for the SCENE tag and the group variant otherwise.
    MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
        .setMessage(
            getString(
                if (viewModel.item.typeTag == Item.Tag.SCENE)
                  R.string.scene_remove_confirmation
                else
                  R.string.group_remove_confirmation,
                viewModel.item.name
            )
        )
        .setNegativeButton(
            if (viewModel.item.typeTag == Item.Tag.SCENE)
              R.string.do_not_remove_scene
            else R.string.do_not_remove_group
        ) { _, _ -> }
        .setPositiveButton(
            if (viewModel.item.typeTag == Item.Tag.SCENE)
              R.string.yes_remove_scene
            else R.string.yes_remove_group
        ) { _, _ -> (viewModel as OperableItemSettingsViewModel).onRemoveFromServer() }
        .show()
  }


  // region Event Handling
  @SuppressLint("MissingSuperCall")
  override fun onEvent(event: Event) {
    when (event) {
      is ClaimCompleteEvent -> {
        ClaimedDeviceDialog.build(this).show()
        (viewModel as OperableItemSettingsViewModel).onClaimComplete()
      }
      is UnclaimCompleteEvent -> {
        UnClaimDeviceDialog.build(this).show()
      }
      is OnGroupUpdate -> {
        // Only group updates close this screen, and they return RESULT_OK.
        if(event.locator.isGroup()){
         setResult(Activity.RESULT_OK)
         finish()
        }
      }
    }
  }

  override fun sceneSelected() {
    // speakerSettingsView is lateinit and assigned only here. sceneReady, updateSpeakerSettings,
    // speakerModeMessageFromDevice and the speaker handlers throw if they run before a scene is
    // selected. The !! also throws when the layout has no speakerSettings view.
    speakerSettingsView= findViewById<SpeakerSettingsComponent?>(R.id.speakerSettings)!!;
    speakerSettingsView.controlUpdate()
  }

  @UiThread
  fun speakerModeMessageFromDevice(mode: SpeakerMode?) {
    // A null mode clears the selection instead of being forwarded.
    if (mode == null) {
      speakerSettingsView.deselectMode()
    } else {
      (viewModel as OperableItemSettingsViewModel).onDeviceActiveModeUpdated(
          DeviceActiveSpeakerMode(mode))
    }
  }


  @UiThread
  fun speakerMessageFromDevice(message: SpeakerMessageFromDeviceWrapper) {
    (viewModel as OperableItemSettingsViewModel).onDeviceMessageUpdated(message)
  }



  @UiThread
  fun updateSpeakerSettings(
      showAsNoConnectivity: Boolean,
      showAsNoReachability: Boolean,
      success: Boolean) {
    speakerSettingsView.controlUpdate()
    // The pressed-button progress is hidden before the outcome is shown. No connectivity takes
    // priority over no reachability, which takes priority over success or failure.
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


  @UiThread
  fun showSpeakerSettingsDialog(
      forceShowing: Boolean,
      showAsNoReachability: Boolean) {
    (viewModel as OperableItemSettingsViewModel).onShowDeviceRemovedDialog(forceShowing || showAsNoReachability
        && !viewModel.isShowingAfterUserSelectedDeviceRemovedDialog()
        && permissionsManager.isSpeakerAdminedForUser())
  }


  @UiThread
  fun sensorProgrammingCompleted(success: Boolean, sensorAviId: String) {
    // The current user message is dismissed before the result is forwarded.
    userMessage.dismiss()
    (viewModel as OperableItemSettingsViewModel).userMessage.sensorProgrammingCompleted(success, sensorAviId)
  }
// endregion Event Handling

  override fun onClick(dialog: DialogInterface, which: Int) {
      // Any click on a dialog that uses this listener opens the removal confirmation rather than
      // removing directly.
      removeGroupFromServer()
  }

  // region Observers
  private fun observeDimming() {
    // The current dimming is applied to the header at once, without the power consistency check
    // that later events go through.
    viewModel.dimmingObservable.value?.let {
      settingsHeader?.setDimming(it.dimming, viewModel.item.hasMixedDim())
    }
    viewModel.dimmingObservable.observe(this, Observer { event ->
      event?.let { handleDimmingChange(it) }
    })
  }

  private fun observeSpeaker() {
    viewModel.getSpeakerObservable(item.aviId).observe(this, Observer { event ->
      event?.let { handleSpeakerChange(it) }
    }
    )
  }

  private fun observeLumenPreset() {
    // Lumen and candlelight observers are registered only for items that support high or low
    // dimming.
    if (viewModel.item.supportHighDimming() || viewModel.item.supportLowDimming()) {
      viewModel.lumenPresetObservable.observe(this, Observer {
        it?.getContentIfNotHandled()?.let { action -> handleLumenPresetAction(action) }
      })

      // Each mesh state change rebuilds the candlelight stream. Removing this activity's observers
      // first keeps exactly one candlelight observer registered.
      viewModel.isMeshActiveObservable.observe(this, Observer {
        viewModel.candlelightObservable.removeObservers(this)
        viewModel.observeCandlelight()
        observeCandlelight()
      })

      // This is requested after both observers are registered, so the lumen results reach this
      // screen.
      viewModel.updateOnLumens()
    }
  }

  private fun observeHue() {
    viewModel.hueObservable.observe(this, Observer { event ->
      event?.let { handleHueChange(it) }
    })
  }

  private fun observeSaturation() {
    viewModel.saturationObservable.observe(this, Observer { event ->
      event?.let { handleSaturationChange(it) }
    })
  }

  private fun observeCCT() {
    viewModel.cctObservable.observe(this, Observer { event ->
      event?.let { handleCCTChange(it) }
    })
  }

  private fun observeCandlelight() {
    viewModel.candlelightObservable.observe(this, Observer { event ->
      event?.let { handleCandlelightChange(it) }
    })
  }

  private fun observePresets() {
    // Presets are observed only for items without hue and saturation support. Items with that
    // support hide the preset group.
    if (!viewModel.item.supportHueSaturation()) {
      viewModel.presetObservable.observe(this, Observer {
        it?.getContentIfNotHandled()?.let { action -> handlePresetSelection(action) }
      })

    } else {
      colorPresetGroup.gone()
    }
  }

  private fun observeReachingSpeaker() {
    viewModel.currentlyReachingSpeaker.observe(this, Observer { event ->
      event?.let { handleReachingSpeakerChange(it) }
    })
  }

  private fun observeRValue() {
    viewModel.rValueObservableItem.observe(this, Observer { event ->
      event?.let { handleRValueChange(it) }
    })
  }

  private fun observeGValue() {
    viewModel.gValueObservableItem.observe(this, Observer { event ->
      event?.let { handleGValueChange(it) }
    })
  }

  private fun observeBValue() {
    viewModel.bValueObservableItem.observe(this, Observer { event ->
      event?.let { handleBValueChange(it) }
    })
  }

  private fun observeWValue() {
    viewModel.wValueObservableItem.observe(this, Observer { event ->
      event?.let { handleWValueChange(it) }
    })
  }

  private fun observeTrimObservable() {
    viewModel.trimObservable.observe(this, Observer { event ->
      event?.let { handleTrimChange(it) }
    })
  }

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

  private fun handleSpeakerChange(item: SpeakerViewDataItem?){
    item?.let {
      // Each operation value has its own handling. Values other than 1, 2 and 3 are ignored.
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
        // The pairing prompt appears only when the speaker is reachable and the mesh is active. If
        // reachable with the mesh inactive, nothing is shown.
        2 -> {
          if (it.reachable) {
            if (this.getBLEService().isMeshActive) {
              userMessage.showBluetoothPairing()
            }
          } else {
            userMessage.showSpeakerOutOfReach()
          }
        }
        // Unlike operation 1, the mode is applied or cleared whatever the reachability, and then
        // the message reflects reachability.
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

  private fun handleReachingSpeakerChange(reaching: Boolean){
    // The reaching message is shown when reaching starts. A false value does not dismiss it here;
    // it only updates the component's waiting state.
    if (reaching) {
      userMessage.showReachingSpeaker()
    }
    speakerSettingsView.waitingForModeFromDevice(reaching)
  }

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
      // Only the W channel passes true as the second argument.
      viewModel.onAnyRGBWValuesChange(it.fromUser, true)
    }
  }

  private fun handleDimmingChange(item: DimmingViewDataItem?){
    // Kotlin's && binds tighter than ||, so a device report is applied only when it is consistent:
    // level above 0 with power on, or level 0 with power off. User changes always pass. For
    // example, dimming 40 with power off from the device is dropped, but the same values from the
    // user are applied.
    if (item != null && (item.dimming > 0 && item.powerOnOff || item.dimming == 0 && !item.powerOnOff || item.fromUser)) {
      settingsHeader?.setDimming(item.dimming, viewModel.item.hasMixedDim())
      settingsHeader?.setIsOn(item.powerOnOff, viewModel.item.supportDim(), viewModel.item.hasMixedDim())
      viewModel.onDimmingChange(item.dimming, item.fromUser)
      onOffButton.isSelected = item.powerOnOff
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

  private fun handleLumenPresetAction(lumenPresetAction: LumenPresetAction){
    // No lumen update is sent while the mesh is inactive; the unavailable dialog is shown instead.
    // The !! throws if there is no BLE service.
    val mesh = getBLEService()
    if (mesh!!.isMeshActive) {
      // The requested level is stored before it is sent.
      lumenHighDimToRetry = lumenPresetAction.highDim
      updateLumenPreset(lumenPresetAction.highDim)
    } else {
      ActionUnavailableDialog.show(this)
    }
  }

  private fun handleOperableItem(operableItem: ItemViewData?){
    operableItem?.let {
        // Summaries for other items are ignored.
        if (it.aviId == viewModel.item.aviId) {
          binding.operableitem = operableItem
          settingsHeader?.setItemTitle(operableItem.itemName)
          settingsHeader?.setItemFavChecked(operableItem.isFavorite)
          settingsHeader?.setItemImageDate(operableItem.itemPictureLastUpdate)
          settingsHeader?.setItemImage(operableItem.itemPicture)
          // A scene header always shows as on at full level, DIMMING_VAL_MAX (255), whatever the
          // summary reports.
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

}
