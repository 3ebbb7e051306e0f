/*
 * Shows the behaviors stored on one controller of the session's current location in a
 * RecyclerView, and hosts a menu of controller commands sent over BLE. Behaviors flow from the
 * controller's sortedBehaviors into behaviorLiveData, which feeds mediatorLiveData; the mediator's
 * observer rebuilds the adapter, the remaining-count label, the empty view and the options menu.
 * afterInject wires the mediator before afterViews observes it, and onResume re-reads the
 * controller each time the screen comes back. Most menu entries send a command to the controller
 * through bleService and report the outcome through showToast; the test group is shown only for
 * test accounts.
 */
package com.alvafen.app.device.details

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.ble.BluetoothLeService
import com.alvafen.app.ble.gateway.csr.command.ControllerAssociationAction
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.CountMessageResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.device.list.DividerItemDecoration
import com.alvafen.app.device.list.LinearLayoutManagerWithSmoothScroller
import com.alvafen.bus.ControllerReadUpdatedEvent
import com.alvafen.domain.ALSMSOpMode
import com.alvafen.domain.ALSMode
import com.alvafen.domain.Behavior
import com.alvafen.domain.ControlledAction
import com.alvafen.domain.Controller
import com.alvafen.domain.Entity
import com.alvafen.domain.Item
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.MotionSensorMode
import com.alvafen.domain.OccupancyMode
import com.alvafen.domain.User
import com.alvafen.domain.Week
import com.alvafen.domain.schedule.Time
import com.google.common.collect.Lists
import com.google.common.collect.Sets
import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

/**
 * AndroidAnnotations generates a subclass from this class, which injects views and extras and runs
 * the annotated hooks; that is why the overridden members are open.
 */
@EActivity(R.layout.activity_behaviors_list)
open class BehaviorsListActivity : AuthorizedAviOnActivity(), LifecycleOwner {

  /**
   * Replaced with a new instance every time the mediator emits, so other code must not keep a
   * reference to an old adapter.
   */
  private lateinit var behaviorListAdapter: BehaviorListAdapter
  private lateinit var linearLayoutManagerWithSmoothScroller: LinearLayoutManagerWithSmoothScroller
  private lateinit var dividerItemDecoration: DividerItemDecoration

  @ViewById(R.id.leftBehaviors) protected lateinit var behaviorsLeftTv: TextView
  @ViewById(R.id.empty) protected lateinit var emptyView: LinearLayout
  @ViewById(R.id.list) protected lateinit var recyclerView: RecyclerView
  @Extra protected lateinit var controllerLocator: ItemLocator

  /**
   * The adapter observes this mediator; onResume swaps the source behind it without touching the
   * observer.
   */
  private val mediatorLiveData = MediatorLiveData<List<Behavior>>()
  /**
   * This one instance is refilled by updateBehaviorsLiveData, which also returns it; reassigning
   * the field therefore keeps the same object.
   */
  private var behaviorLiveData: MutableLiveData<List<Behavior>> = MutableLiveData()

  /**
   * Reached from the toolbar home item; it posts the same event as onBackPressed, so both exits
   * notify subscribers before the screen closes.
   */
  private fun backToHome() {
    eventManager.post(ControllerReadUpdatedEvent())
    finish()
  }

  /**
   * Keeps the empty view and the list mutually exclusive; with zero items only the empty view,
   * which is clickable, is shown.
   */
  private fun checkEmptyList() {
    emptyView.visibility = if (behaviorListAdapter.itemCount > 0) View.GONE else View.VISIBLE
    recyclerView.visibility = if (behaviorListAdapter.itemCount > 0) View.VISIBLE else View.GONE
  }

  /**
   * Bound to this activity's lifecycle, so updates only arrive while the screen is started; null
   * emissions are ignored.
   */
  private fun populateAdapter() {
    mediatorLiveData.observe(this, Observer<List<Behavior>> { list -> if (list != null) {
      behaviorListAdapter = BehaviorListAdapter(list)
      recyclerView.adapter = behaviorListAdapter
      behaviorListAdapter.notifyDataSetChanged()

      // Assumes a current location exists and crashes if it is null; e.g. maxBehaviors 16 with 15
      // items gives 1 and the singular string, while 14 items gives the plural string formatted
      // with 14.
      val behaviorsLeft = session.currentLocation!!.maxBehaviors - behaviorListAdapter.itemCount
      behaviorsLeftTv.text = if (behaviorsLeft != 1) resources.getString(R.string.behaviors_left, behaviorsLeft) else resources.getString(R.string.behavior_left)
      checkEmptyList()
      // Makes onPrepareOptionsMenu run again, so menu_add's enabled state follows the new count.
      invalidateOptionsMenu()
    }})
  }

  /**
   * Copies the controller's sortedBehaviors into a fresh list and sets it on behaviorLiveData; it
   * uses setValue, so it must be called on the main thread.
   */
  private fun updateBehaviorsLiveData(): MutableLiveData<List<Behavior>> {
    val behaviors = Lists.newArrayList<Behavior>()

    // The cast assumes the locator resolves to a Controller; any other item, or a null result,
    // throws here.
    val controller = session.currentLocation!!.findItem(controllerLocator) as Controller
    behaviors.addAll(controller.sortedBehaviors)

    behaviorLiveData.value = behaviors

    return behaviorLiveData
  }

  /**
   * Runs before the views exist, so it prepares only objects that need no views and fills the live
   * data before anything observes it.
   */
  @AfterInject
  protected fun afterInject() {
    linearLayoutManagerWithSmoothScroller = LinearLayoutManagerWithSmoothScroller(activity)
    dividerItemDecoration = DividerItemDecoration(resources.getDrawable(R.drawable.divider_list))
    behaviorLiveData = updateBehaviorsLiveData()
    // Forwards every value of the source straight to the mediator, unchanged.
    mediatorLiveData.addSource(behaviorLiveData, Observer<List<Behavior>> { mediatorLiveData.setValue(it) })
  }

  /**
   * Observing must happen here rather than in afterInject because the observer writes to
   * recyclerView and behaviorsLeftTv.
   */
  @AfterViews
  open fun afterViews() {
    populateAdapter()

    recyclerView.apply {
      setHasFixedSize(true)
      layoutManager = linearLayoutManagerWithSmoothScroller
      addItemDecoration(dividerItemDecoration)
    }
  }

  /**
   * The empty view opens the same settings screen as the add menu item, for the same controller.
   */
  @Click(R.id.empty) open fun emptyClick() {
    BehaviorsSettingsActivity_
      .intent(this)
      .controllerLocator(controllerLocator)
      .start()
  }

  /**
   * Posts the event before the default back handling finishes the activity.
   */
  override fun onBackPressed() {
    eventManager.post(ControllerReadUpdatedEvent())
    super.onBackPressed()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setActionBarTitle(getString(R.string.title_behaviors))
  }

  /**
   * Returning the super result keeps the default decision on whether the menu is shown.
   */
  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.menu_activity_behaviors, menu)

    return super.onCreateOptionsMenu(menu)
  }

  /**
   * Each branch it handles returns true so the event is consumed; unknown ids fall through to the
   * superclass. Replies arrive through MessageResponseCallback and are shown only as toasts.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    val bleService: BluetoothLeService

    when (item.itemId) {
      android.R.id.home -> {
        backToHome()
        return true
      }

      R.id.menu_add -> {
        BehaviorsSettingsActivity_
          .intent(this)
          .controllerLocator(controllerLocator)
          .start()

        return true
      }

      // The remaining branches address the controller by controllerLocator.key and pass the
      // arguments shown unchanged to the service.
      R.id.menu_ping -> {
        bleService = this@BehaviorsListActivity.bleService

        bleService.ping(controllerLocator.key, object : MessageResponseCallback<MessageResponse> {
          override fun onMessageEnd(response: MessageResponse, code: MessageResponseCode) {
            showToast(if (code.isSuccess) "ping OK" else "ping error")
          }
        })
        return true
      }

      R.id.menu_delete_all_behaviors -> {
        bleService = this@BehaviorsListActivity.bleService

        bleService.deleteAllSchedules(controllerLocator.key, object : MessageResponseCallback<AcknowledgeMessageResponse> {
          override fun onMessageEnd(response: AcknowledgeMessageResponse, code: MessageResponseCode) {
            showToast(if (code.isSuccess) "delete_all_behaviors OK" else "delete_all_behaviors error")
          }
        })
        return true
      }

      R.id.menu_delete_associations -> {
        bleService = this@BehaviorsListActivity.bleService

        bleService.deleteAllAssociations(controllerLocator.key, object : MessageResponseCallback<AcknowledgeMessageResponse> {
          override fun onMessageEnd(response: AcknowledgeMessageResponse, code: MessageResponseCode) {
            showToast(if (code.isSuccess) "menu_delete_associations OK" else "menu_delete_associations error")
          }
        })
        return true
      }

      // The two mode items send the same configuration id and differ only in the value written.
      R.id.menu_mode_occupancy -> {
        bleService = this@BehaviorsListActivity.bleService

        bleService.writeConfiguration(controllerLocator.key, object : MessageResponseCallback<AcknowledgeMessageResponse> {
          override fun onMessageEnd(response: AcknowledgeMessageResponse, code: MessageResponseCode) {
            showToast(if (code.isSuccess) "menu_mode_occupancy OK" else "menu_mode_occupancy error")
          }
        }, 0x15, 0)
        return true
      }

      R.id.menu_mode_vacancy -> {
        bleService = this@BehaviorsListActivity.bleService

        bleService.writeConfiguration(controllerLocator.key, object : MessageResponseCallback<AcknowledgeMessageResponse> {
          override fun onMessageEnd(response: AcknowledgeMessageResponse, code: MessageResponseCode) {
            showToast(if (code.isSuccess) "menu_mode_vacancy OK" else "menu_mode_vacancy error")
          }
        }, 0x15, 5)
        return true
      }

      // On success the toast includes the count carried in the response; on failure that count is
      // not read.
      R.id.menu_count_behaviors -> {
        bleService = this@BehaviorsListActivity.bleService

        bleService.countSchedule(controllerLocator.key, object : MessageResponseCallback<CountMessageResponse> {
          override fun onMessageEnd(response: CountMessageResponse, code: MessageResponseCode) {
            showToast(if (code.isSuccess) "Behaviors count: " + response.count else "Behaviors count error")
          }
        })
        return true
      }

      R.id.menu_count_associations -> {
        bleService = this@BehaviorsListActivity.bleService

        bleService.countAssociation(controllerLocator.key, object : MessageResponseCallback<CountMessageResponse> {
          override fun onMessageEnd(response: CountMessageResponse, code: MessageResponseCode) {
            showToast(if (code.isSuccess) "Associations count: " + response.count else "Associations count error")
          }
        })
        return true
      }

      // Writes two associations one after the other: the second is only sent from inside the first
      // callback, whatever the first result was.
      R.id.menu_write_td -> {
        var action = ControlledAction(1, controllerLocator.key)
        action.primaryAction = Lists.newArrayList(
          ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_DIM_VALUE.code.toInt(),
          Math.round(204.0).toInt())

        bleService = this@BehaviorsListActivity.bleService
        bleService.associate(session.currentLocation!!.findItem(controllerLocator) as Controller, action, object : MessageResponseCallback<MessageResponse> {
          override fun onMessageEnd(response: MessageResponse, code: MessageResponseCode) {
            // Reassigns the captured var, so action now refers to the second association, numbered
            // 2, from here on.
            action = ControlledAction(2, controllerLocator.key)
            action.primaryAction = Lists.newArrayList(
              ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_DIM_VALUE.code.toInt(),
              Math.round(107.1).toInt())

            this@BehaviorsListActivity.bleService.associate(session.currentLocation!!.findItem(controllerLocator) as Controller, action, object : MessageResponseCallback<MessageResponse> {
              override fun onMessageEnd(response2: MessageResponse, code2: MessageResponseCode) {
                // code comes from the outer callback, so the OK toast appears only when both
                // writes report success.
                showToast(if (code.isSuccess && code2.isSuccess) "Insert TD1 84%, TD2 42% OK" else "Insert TD1 or TD2 error")
              }
            })
          }
        })
        return true
      }

      // Unlike the other items, the target id here is the operable item's aviId, not the
      // controller's key.
      R.id.menu_write_als_id -> {
        val controller = session.currentLocation!!.findItem(controllerLocator) as Controller
        val action = ControlledAction(3, controller.operableItem.aviId)

        bleService = this@BehaviorsListActivity.bleService
        bleService.associate(controller, action, object : MessageResponseCallback<MessageResponse> {
          override fun onMessageEnd(response: MessageResponse, code: MessageResponseCode) {
            showToast(if (code.isSuccess) "Insert ALS ID " + controller.operableItem.aviId + " OK" else "Insert ALS ID " + controller.operableItem.aviId + " error")
          }
        })
        return true
      }

      // This and the next item send the same configuration id and differ only in the value
      // argument.
      R.id.menu_write_als_closed_loop_100 -> {
        bleService = this@BehaviorsListActivity.bleService
        bleService.writeConfiguration(controllerLocator.key, object : MessageResponseCallback<AcknowledgeMessageResponse> {
          override fun onMessageEnd(response: AcknowledgeMessageResponse, code: MessageResponseCode) {
            showToast(if (code.isSuccess) "menu_write_als_closed_loop_100 OK" else "menu_write_als_closed_loop_100 error")
          }
        }, 0x1C, 100)
        return true
      }

      R.id.menu_write_als_closed_loop_200 -> {
        bleService = this@BehaviorsListActivity.bleService
        bleService.writeConfiguration(controllerLocator.key, object : MessageResponseCallback<AcknowledgeMessageResponse> {
          override fun onMessageEnd(response: AcknowledgeMessageResponse, code: MessageResponseCode) {
            showToast(if (code.isSuccess) "menu_write_als_closed_loop_200 OK" else "menu_write_als_closed_loop_200 error")
          }
        }, 0x1C, 200.toByte())
        return true
      }

      // Builds one behavior in memory and maps it to the controller item, the form
      // associateSchedule accepts; it is not added to the controller or the list shown.
      R.id.menu_write_behavior_1 -> {
        val behavior_1 = Behavior(1, "Behavior TD2 Occ w/ Closed Loop", controllerLocator.key, true,
          Week.EVERY_DAY, Time.SUNSET, ALSMSOpMode.ALS_MS, ALSMode.CLOSED_LOOP, MotionSensorMode.OCCUPANCY,
          Sets.newHashSet(OccupancyMode.TD2_ENDLESS), Week.WEEKEND, Time.SUNRISE, ALSMSOpMode.ALS, ALSMode.OPEN_LOOP, MotionSensorMode.OCCUPANCY, Sets.newHashSet(
          OccupancyMode.EMERGENCY_NIGHT))
        val behaviorsToAssociate = HashMap<Entity, MutableList<Item>>()
        behaviorsToAssociate.put(behavior_1, Lists.newArrayList<Item>(session.currentLocation!!.findItem(controllerLocator)))

        bleService = this@BehaviorsListActivity.bleService
        bleService.associateSchedule(behaviorsToAssociate, object : MessageResponseCallback<AcknowledgeMessageResponse> {
          override fun onMessageEnd(response: AcknowledgeMessageResponse, code: MessageResponseCode) {
            showToast(if (code.isSuccess) "menu_write_behavior_1 OK" else "menu_write_behavior_1 error")
          }
        }, false, 0L, false, null)
        return true
      }

      // Sends the same map twice; between the two calls the single behavior's aviId is changed
      // from 3 to 4.
      R.id.menu_write_behavior_3_4 -> {
        val behavior_3 = Behavior(3, "N2D TD2 Vac w/ Open Loop", controllerLocator.key, true,
          Week.MONDAY, Time(3, 22), ALSMSOpMode.MS, ALSMode.OPEN_LOOP, MotionSensorMode.VACANCY,
          Sets.newHashSet(OccupancyMode.NIGHT_TO_DAY), Week.WEEKDAYS, Time(9, 39), ALSMSOpMode.ALS_MS, ALSMode.OPEN_LOOP, MotionSensorMode.OCCUPANCY,
          Sets.newHashSet(OccupancyMode.FULL_DIM_RANGE_FIX_DIM))
        val behaviorsToAssociate = HashMap<Entity, MutableList<Item>>()
        behaviorsToAssociate.put(behavior_3, Lists.newArrayList<Item>(session.currentLocation!!.findItem(controllerLocator)))

        bleService = this@BehaviorsListActivity.bleService
        bleService.associateSchedule(behaviorsToAssociate, object : MessageResponseCallback<AcknowledgeMessageResponse> {
          override fun onMessageEnd(response: AcknowledgeMessageResponse, code: MessageResponseCode) {
            showToast(if (code.isSuccess) "menu_write_behavior_2 OK" else "menu_write_behavior_2 error")
          }
        }, false, 0L, false, null)
        // Mutates the object already passed to the first associateSchedule call, since both calls
        // share behavior_3 and the same map.
        behavior_3.aviId = 4

        bleService.associateSchedule(behaviorsToAssociate, object : MessageResponseCallback<AcknowledgeMessageResponse> {
          override fun onMessageEnd(response: AcknowledgeMessageResponse, code: MessageResponseCode) {
            showToast(if (code.isSuccess) "menu_write_behavior_2 OK" else "menu_write_behavior_2 error")
          }
        }, false, 0L, false, null)
        return true
      }

      else -> return super.onOptionsItemSelected(item)
    }
  }

  /**
   * Runs on first display and after every invalidateOptionsMenu issued from the adapter observer.
   */
  override fun onPrepareOptionsMenu(menu: Menu): Boolean {
    val result = super.onPrepareOptionsMenu(menu)

    val isAviOnTestAccount = User.getInstance().credentials.isAviOnTestAccount
    val isProOrAdmin = User.getInstance().isFullUiMode
    // Despite its name, true when the location's maximum exceeds the controller's behavior count,
    // i.e. room remains; e.g. max 16 with 16 behaviors gives false and disables add.
    val maxBehaviorsReached = session.currentLocation != null && (session.currentLocation!!.maxBehaviors - (session.currentLocation!!.findItem(controllerLocator) as Controller).behaviors.size) > 0
    // bleService may be null here, which counts as an inactive mesh.
    val meshActive = bleService != null && bleService!!.isMeshActive

    // Adding needs room for another behavior plus either an active mesh or full UI mode.
    menu.findItem(R.id.menu_add).isEnabled = (meshActive || isProOrAdmin) && maxBehaviorsReached
    menu.findItem(R.id.menu_add).isVisible = true

    // The whole test group shows or hides together, based only on the test-account flag.
    menu.setGroupVisible(R.id.testMenus, isAviOnTestAccount)

    return result
  }

  /**
   * Reloads from the controller on every resume so behaviors added in the settings screen show up
   * on return.
   */
  override fun onResume() {
    super.onResume()
    // Removing the source first prevents addSource from being called twice with the same LiveData;
    // adding it again delivers its current value to the active mediator.
    mediatorLiveData.removeSource(behaviorLiveData)
    behaviorLiveData = updateBehaviorsLiveData()
    mediatorLiveData.addSource(behaviorLiveData, Observer<List<Behavior>> { mediatorLiveData.setValue(it) })
  }

  @UiThread open fun showToast(text: String) {
    Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show()
  }

  /**
   * TAG holds the class's simple name for logging.
   */
  companion object {

    private val TAG = BehaviorsListActivity::class.java.simpleName
  }
}
