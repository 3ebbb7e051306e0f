/*
 * Edits one schedule behavior of a controller: its name, its start and end times, and its start
 * and end modes. afterExtras either loads the behavior from the session's dirty copy or creates a
 * new one with the next free id and adds it to that copy's controller. The child screens
 * BehaviorTimeActivity_ and BehaviorModesActivity_ report back through BehaviorChangedEvent, which
 * reloads the behavior, marks that part as chosen and shows the save item once all four parts are
 * set. Saving goes through viewModel, while deleting calls bleService.removeSchedule directly; a
 * RetryEvent reruns whichever one the saveError flag points to.
 */
package com.alvafen.app.device.details

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.common.OverlayDialog
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.common.PromptDialog
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.BehaviorChangedEvent
import com.alvafen.bus.ConnectionEvent
import com.alvafen.bus.DismissOverlayEvent
import com.alvafen.bus.RetryEvent
import com.alvafen.domain.Behavior
import com.alvafen.domain.Controller
import com.alvafen.domain.IdLocator
import com.alvafen.domain.Item
import com.alvafen.domain.ItemLocator

import org.androidannotations.annotations.AfterExtras
import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.activity_behavior_settings)
open class BehaviorsSettingsActivity : AuthorizedAviOnActivity(), BehaviorViewModelContext {

  @ViewById(R.id.behavior_cell_name)
  protected lateinit var behaviorName: CustomCellView

  @ViewById(R.id.behavior_cell_to)
  protected lateinit var behaviorDateTo: CustomCellView

  @ViewById(R.id.behavior_cell_modes_to)
  protected lateinit var behaviorModesTo: CustomCellView

  @ViewById(R.id.behavior_cell_from)
  protected lateinit var behaviorDateFrom: CustomCellView

  @ViewById(R.id.behavior_cell_modes_from)
  protected lateinit var behaviorModesFrom: CustomCellView

  @Extra
  protected lateinit var behaviorId: IdLocator

  @Extra
  protected lateinit var controllerLocator: ItemLocator

  @Bean
  lateinit var viewModel: BehaviorViewModel

  @Bean
  lateinit var overlayDialogHelper: OverlayDialogHelper

  protected var menuSave: MenuItem? = null

  private lateinit var behavior: Behavior

  private var isNewBehavior = false

  private var saveError = false

  private var selectedModeFrom = false

  private var selectedModeTo = false

  private var selectedTimeFrom = false

  private var selectedTimeTo = false

  companion object {
    private val TAG = BehaviorsSettingsActivity::class.java.simpleName
  }

  @AfterExtras
  fun afterExtras() {
    // When the behaviorId extra was not supplied, the lateinit property is still unset, and that
    // is the only signal used to treat this screen as creating a new behavior.
    if (!this::behaviorId.isInitialized) {
      // No behavior id passed: create a new behavior on the controller
      val behaviors = (session.currentLocation.findItem(controllerLocator) as Controller).behaviors
      // The next id is computed from the controller in currentLocation, but the new Behavior is
      // added only to the controller in dirtyLocationsCopy.
      val nextBehaviorId = session.currentLocation.getNextBehaviorId(behaviors)
      // behaviorId is assigned here so that every child-screen intent and every later findBehavior
      // lookup can use it.
      behaviorId = IdLocator(nextBehaviorId)
      behavior = Behavior(nextBehaviorId, controllerId = controllerLocator.key)
      (session.dirtyLocationsCopy.findItem(controllerLocator) as Controller).behaviors.add(behavior)
      isNewBehavior = true
    } else {
      behavior = (session.dirtyLocationsCopy.findItem(controllerLocator) as Controller).findBehavior(behaviorId)
    }
    // An existing behavior starts with all four parts marked as chosen, so its cells show real
    // values at once. A new behavior starts with all four false, so its cells show placeholders
    // and saving stays unavailable until each part has been picked.
    selectedModeFrom = !isNewBehavior
    selectedModeTo = !isNewBehavior
    selectedTimeFrom = !isNewBehavior
    selectedTimeTo = !isNewBehavior
  }

  @AfterViews
  fun afterViews() {
    init()
  }

  /**
   * Reports the same four-flag condition that controls the visibility of the save menu item.
   */
  override fun canSave() = isReadyToSave()

  @UiThread
  protected open fun checkEnableDisableElements() {
    permissionsManager.isControllerEditingAvailable()
  }

  protected fun init() {
    updateCellValues()
    checkEnableDisableElements()
  }

  @AfterInject
  protected fun initAuth() = viewModel.initialize(this)

  override fun onBackPressed() {
    viewModel.cleanChanges()
    super.onBackPressed()
  }

  @UiThread
  override fun onBehaviorSavedError() {
    Log.e("Behavior", "write_behavior error")
    overlayDialogHelper.updateToBehaviorSaveErrorDialog()
    // The save item stays visible after a failure so the user can try again. Setting saveError
    // makes the next RetryEvent save rather than delete.
    updateSaveVisibility(true)
    saveError = true
  }

  @UiThread
  override fun onBehaviorSavedSuccess() {
    Log.i("Behavior", "write_behavior OK")
    overlayDialogHelper.updateToBehaviorSavedDialog()
    updateSaveVisibility(visible = false)
    viewModel.cleanChanges()
  }

  /**
   * Each of the four cell handlers passes the same locator, id and isNewBehavior flag. Only the
   * boolean isFromTime or isStartMode decides whether the child screen edits the start or the end.
   */
  fun onClickBehaviorFromCell(view: View) {
    BehaviorTimeActivity_.intent(this)
      .controllerLocator(controllerLocator)
      .behaviorId(behaviorId)
      .isFromTime(true)
      .isNewBehavior(isNewBehavior).start()
  }

  fun onClickBehaviorModesFromCell(view: View) {
    BehaviorModesActivity_.intent(this)
      .controllerLocator(controllerLocator)
      .behaviorId(behaviorId)
      .isStartMode(true)
      .isNewBehavior(isNewBehavior).start()
  }

  fun onClickBehaviorModesToCell(view: View) {
    BehaviorModesActivity_.intent(this)
      .controllerLocator(controllerLocator)
      .behaviorId(behaviorId)
      .isStartMode(false)
      .isNewBehavior(isNewBehavior).start()
  }

  fun onClickBehaviorToCell(view: View) {
    BehaviorTimeActivity_.intent(this)
      .controllerLocator(controllerLocator)
      .behaviorId(behaviorId)
      .isFromTime(false)
      .isNewBehavior(isNewBehavior).start()
  }

  override fun onCreate(savedInstanceState: Bundle?)
    = super.onCreate(savedInstanceState).also { setActionBarTitle(getString(R.string.title_behaviors_settings)) }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    super.onCreateOptionsMenu(menu)

    menuInflater.inflate(R.menu.menu_activity_behaviors_settings, menu)
    // menuSave remains null until the menu is built. Because updateSaveVisibility uses a safe
    // call, any visibility change made before that point is simply dropped.
    menuSave = menu?.findItem(R.id.menu_save)
    menuSave?.setOnMenuItemClickListener { _ ->
      saveBehavior()
      true
    }
    // The item starts hidden even for an existing behavior, whose flags are already all true. It
    // first appears after a BehaviorChangedEvent that reports a change.
    updateSaveVisibility(visible = false)
    return true
  }

  fun onEvent(event: DismissOverlayEvent)
    = overlayDialogHelper.hideDialog(null)

  override fun onOptionsItemSelected(item: MenuItem)
    = when (item.itemId) {
    android.R.id.home -> backToHome().let { true }
    // Removal first asks for confirmation. deleteBehavior runs only when the positive button is
    // pressed; any other option does nothing.
    R.id.menu_remove -> {
      val prompt = PromptDialog()
      prompt.configurePositiveCancel(
        R.string.delete_behavior_title,
        R.string.delete_behavior_message,
        R.string.delete,
        { _, option ->
          if (option == DialogInterface.BUTTON_POSITIVE) {
            deleteBehavior()
          }
        })
      prompt.show(activity.supportFragmentManager, TAG)
      true
    }
    else -> super.onOptionsItemSelected(item)
  }

  override fun refresh() = updateCellValues()

  /**
   * When behaviorHasChanged is false, this branch does nothing. Otherwise the behavior is fetched
   * again from the dirty copy, because the child screens edit it there.
   */
  fun onEvent(event: BehaviorChangedEvent)
    = if (event.behaviorHasChanged) {
    behavior = (session.dirtyLocationsCopy.findItem(controllerLocator) as Controller).findBehavior(behaviorId)
    updateSelectedValues(event.behaviorAttributeChanged)
    updateSaveVisibility(visible = isReadyToSave())
    updateCellValues()
  } else {
  }

  override fun onEvent(event: ConnectionEvent) {
    AviOnLogger.i(TAG, "ConnectionEvent received, state: ${event.isConnected}")
    checkEnableDisableElements()
  }

  fun onEvent(event: RetryEvent) {
    // saveError starts false. It is set true by a save failure and reset to false by a delete
    // failure, so a retry repeats the operation that failed last.
    if (saveError) {
      saveBehavior()
    } else {
      deleteBehavior()
    }
  }

  private fun backToHome() {
    viewModel.cleanChanges()
    finish()
  }

  private fun deleteBehavior() {
    overlayDialogHelper.showBehaviorDialog(supportFragmentManager, OverlayDialog.OverlayType.BEHAVIORS_SAVING, getString(R.string.saving_title), getString(R.string.saving_message), false)
    // The map holds a single entry: this behavior mapped to a one-item list containing the
    // controller from currentLocation.
    val dirtyBehaviors = hashMapOf<Behavior, List<Item>>()
    dirtyBehaviors.put(behavior, listOf<Item>(session.currentLocation.findItem(controllerLocator)))
    bleService.removeSchedule(dirtyBehaviors, object : MessageResponseCallback<AcknowledgeMessageResponse> {

      override fun onMessageEnd(message: AcknowledgeMessageResponse, result: MessageResponseCode) {
        // Only on success is the behavior removed from the controller in currentLocation, the
        // session saved and the screen closed. On failure the screen stays open with the
        // delete-error overlay.
        if (result.isSuccess) {
          overlayDialogHelper.updateToBehaviorSavedDialog()
          (session.currentLocation.findItem(controllerLocator) as Controller).behaviors.remove(behavior)
          session.save()
          viewModel.cleanChanges()
          finish()
        } else {
          overlayDialogHelper.updateToBehaviorDeleteErrorDialog()
          saveError = false
        }
      }
    })
  }

  /**
   * For a new behavior whose start time is not yet chosen (selectedTimeFrom false), the cell shows
   * the tap_to_select text. After a TIME_FROM event it shows the formatted value. For an existing
   * behavior it always shows the value.
   */
  private fun getCellValue(selectedValues: Boolean, value: String)
  = if (isNewBehavior && !selectedValues) resources.getString(R.string.tap_to_select) else value

  private fun isReadyToSave() = selectedModeFrom && selectedModeTo && selectedTimeFrom && selectedTimeTo

  /**
   * Shows the saving overlay before asking viewModel to save. onBehaviorSavedSuccess and
   * onBehaviorSavedError then turn this same overlay into its result state.
   */
  private fun saveBehavior()
      = overlayDialogHelper.showBehaviorDialog(supportFragmentManager, OverlayDialog.OverlayType.BEHAVIORS_SAVING, getString(R.string.saving_title), getString(R.string.saving_message), false).let {
    viewModel.saveBehavior(behavior, controllerLocator)
  }

  private fun updateCellValues() {
    behaviorName.label = behavior.naming
    // The time cells use behavior_complete_date filled with the week description and the
    // hour-minute value. The mode cells use behavior_ms_als filled with the MS and ALS mode of
    // that end of the behavior.
    behaviorDateFrom.setValue(getCellValue(selectedTimeFrom, resources.getString(R.string.behavior_complete_date, behavior.startWeek.description, behavior.startHourMinute)))
    behaviorModesFrom.setValue(getCellValue(selectedModeFrom, resources.getString(R.string.behavior_ms_als, behavior.startMSMode.mode, behavior.startALSMode.mode)))
    behaviorDateTo.setValue(getCellValue(selectedTimeTo, resources.getString(R.string.behavior_complete_date, behavior.endWeek.description, behavior.endHourMinute)))
    behaviorModesTo.setValue(getCellValue(selectedModeTo, resources.getString(R.string.behavior_ms_als, behavior.endMSMode.mode, behavior.endALSMode.mode)))
  }

  private fun updateSaveVisibility(visible: Boolean)
    = menuSave?.setVisible(visible)

  private fun updateSelectedValues(attribute: BehaviorChangedEvent.BehaviorAttributeChanged?) {
    // A null or unlisted attribute leaves every flag unchanged. The flags only ever switch from
    // false to true, so a part, once chosen, counts as chosen for the rest of the screen's life.
    when (attribute) {
      BehaviorChangedEvent.BehaviorAttributeChanged.MODE_FROM -> selectedModeFrom = true
      BehaviorChangedEvent.BehaviorAttributeChanged.MODE_TO -> selectedModeTo = true
      BehaviorChangedEvent.BehaviorAttributeChanged.TIME_FROM -> selectedTimeFrom = true
      BehaviorChangedEvent.BehaviorAttributeChanged.TIME_TO -> selectedTimeTo = true
      else -> {}
    }
  }
}
