/*
 * Repairs a group's membership on its BLE mesh devices and reports the outcome through overlay
 * dialogs and local notifications. A caller starts with launchGroupRepair, which stores the
 * fragment manager, group id and device ids and asks the user to confirm. Confirming runs
 * startGroupRepair, which sends the BLE messages on an IO coroutine and then returns to the main
 * thread to update the dialog and notifications. For each device, the repair first wipes all its
 * group assignments and then re-adds every group the device model lists, one acknowledged message
 * at a time. Bus events can dismiss the overlay or rerun the stored repair, and restartMesh
 * separately waits for the mesh connection to come back.
 */
package com.alvafen.app.group

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleObserver
import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnNotificationsCenter
import com.alvafen.app.AviOnSession
import com.alvafen.app.ble.BluetoothLeServiceAction
import com.alvafen.app.ble.BluetoothLeServiceActionParam
import com.alvafen.app.ble.Bridge.BLEBridge
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.DismissOverlayEvent
import com.alvafen.bus.RetryEvent
import com.alvafen.domain.AviOnLocalNotification
import com.alvafen.domain.AviOnLocalNotificationActionType
import com.alvafen.domain.AviOnLocalNotificationCode
import com.alvafen.domain.AviOnLocalNotificationTargetItemType
import com.alvafen.domain.Device
import com.alvafen.domain.Group
import com.alvafen.domain.TargetItem
import com.alvafen.event.EventManager
import com.alvafen.event.Subscriber
import com.alvafen.util.OperableItemHelper
import com.google.common.collect.Lists
import com.google.common.collect.Sets
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.res.StringRes

/**
 * A singleton, so the stored fragment manager, group id, device ids and restart callback are
 * shared by every caller and overwritten by each new launch.
 */
@EBean(scope = EBean.Scope.Singleton)
open class GroupRepairLauncher: Subscriber, LifecycleObserver {

    companion object {
        internal  val TAG = GroupRepairLauncher::class.java.simpleName
    }

    @App
    protected lateinit var aviOnApplication: AviOnApplication

    @Bean
    protected lateinit var session: AviOnSession

    @Bean
    protected lateinit var overlayDialogHelper: OverlayDialogHelper
    @Bean
    protected lateinit var aviOnNotificationsCenter: AviOnNotificationsCenter

    /**
     * Set only by launchGroupRepair. A RetryEvent is ignored while this is still null.
     */
    private var currentFragmentManager: FragmentManager? = null

    private var groupId = 0L

    @StringRes(R.string.group_repair)
    protected lateinit var groupRepair: String
    @StringRes(R.string.saving_message)
    protected lateinit var groupRepairDetail: String
    @StringRes(R.string.group_repair_repairing)
    protected lateinit var groupRepairProgress: String
    @StringRes(R.string.group_repair_error)
    protected lateinit var groupRepairFailTitle: String
    @StringRes(R.string.group_repair_success)
    protected lateinit var groupRepairSuccess: String
    @StringRes(R.string.save_message_fails)
    protected lateinit var groupRepairFailMessage: String

    /**
     * Both scopes use this job as their parent, so the IO work and the UI follow-up belong to the
     * same job.
     */
    private val viewModelJob = Job()
    private val ioScope    = CoroutineScope(Dispatchers.IO + viewModelJob)
    internal val uiScope     = CoroutineScope(Dispatchers.Main + viewModelJob)
    protected var eventManager: EventManager = EventManager()

    /**
     * Assigned only in restartMesh. The receiver and the timeout both invoke it, so restartMesh
     * must run before either can fire.
     */
    private lateinit var restartMeshResult: (success: Boolean)->Unit

   /**
    * Held in a field so that the same instance is registered in restartMesh and unregistered
    * later.
    */
   private val mConnectionStateChangedReceived = object : BroadcastReceiver() {
       override fun onReceive(context: Context, intent: Intent) {
           // Only CONNECTED cancels the pending timeout; other states leave it running.
           AviOnLogger.d(TAG, "Connection state: ${intent.extras!!.get(BluetoothLeServiceActionParam.CONNECTION_STATE)!!}")
           if (BLEBridge.ConnectionState.CONNECTED == intent.extras!!.get(BluetoothLeServiceActionParam.CONNECTION_STATE)) {
               AviOnLogger.i(TAG, "Restart Mesh completed")
               // Clears every pending message on this handler, which is how the 30-second failure
               // callback is cancelled once the connection succeeds.
               handler?.removeCallbacksAndMessages(null)
               unregisterConnectionObserver()
               restartMeshResult(true)
           }
       }
   }

    // Time to wait for the mesh to reconnect, in milliseconds
    private val restartMeshTimeout : Long = 30000
    private var handler: Handler? = null

    @AfterInject
    fun afterInject() {
        // Registration makes the two onEvent overloads below receive DismissOverlayEvent and
        // RetryEvent.
        eventManager.register(this)
    }

    private fun startGroupRepair(groupId: Long, devicesId: Set<Long>) {
        // This first lookup runs on the caller's thread and only decides which branch to take. The
        // cast assumes that any item found for this id is a Group.
        val retrievedGroup = session.currentLocation.findAllOperableItem(groupId)
        // The repair runs when explicit device ids are given, or when none are given but the group
        // still exists and has devices. Otherwise the group error is marked resolved straight away
        // and no BLE messages are sent.
        if (devicesId.isEmpty() && retrievedGroup.isPresent && (retrievedGroup.get() as Group).devices.size > 0 ||
            devicesId.isNotEmpty()
        ) {
            overlayDialogHelper.showGenericSavingDialog(currentFragmentManager,
                groupRepair,
                groupRepairDetail,
                groupRepairProgress,
                false)

            // The group is looked up again inside the coroutine, and the rest runs only if it is
            // still found.
            ioScope.launch {
                val foundGroup = session.currentLocation.findAllOperableItem(groupId)
                if (foundGroup.isPresent) {
                    val location = session.currentLocation
                    // Keeps only location devices whose aviId was requested. For example, ids {5,
                    // 7} with location devices 5, 7 and 9 give devices 5 and 7. An empty id set
                    // gives an empty list, which makes repairGroupIntoDevice fall back to the
                    // group's own devices.
                    val devices =
                        location.devices.filter { device -> devicesId.contains(device.aviId) }
                    val safeGroup: Group = foundGroup.get() as Group
                    val result = repairGroupIntoDevice(safeGroup, devices)
                    AviOnLogger.i(
                        TAG,
                        "repairGroupIntoDevice completed, failedDevicesIds size: ${result.size}"
                    )

                    // Dialog and notification updates are switched back to the main dispatcher.
                    uiScope.launch {

                        if (!result.isNullOrEmpty()) {

                            AviOnLogger.i(TAG, "startGroupRepair updateToGenericSaveErrorDialog")
                            overlayDialogHelper.updateToGenericSaveErrorDialog(groupRepairFailTitle, groupRepairFailMessage)

                            val target =
                                TargetItem(
                                    groupId,
                                    AviOnLocalNotificationTargetItemType.GROUP
                                )
                            val code = AviOnLocalNotificationCode.GROUP_ERROR.codeValue
                            val localNotification: AviOnLocalNotification? =
                                aviOnNotificationsCenter.getLocalNotificationByCodeAndTarget(
                                    code,
                                    target
                                )
                            // Any existing GROUP_ERROR notification for this group is removed,
                            // both locally and on the server, before a new one is created from the
                            // failed device ids.
                            if (localNotification != null) {
                                aviOnNotificationsCenter.deleteLocalNotification(localNotification)
                                aviOnNotificationsCenter.deleteServerNotification(localNotification)
                            }
                            aviOnNotificationsCenter.createGroupRepairLocalNotification(
                                groupId, result
                            )
                        } else {

                            // When no device failed, the group error is marked resolved, and the
                            // saving dialog changes to success after a delay.
                            aviOnNotificationsCenter.updateLocalNotificationToResolved(
                                AviOnLocalNotificationCode.GROUP_ERROR,
                                groupId,
                                AviOnLocalNotificationTargetItemType.GROUP,
                                AviOnLocalNotificationActionType.GROUP_REPAIR
                            )
                            overlayDialogHelper.updateToGenericSavedDialogWithDelay(groupRepairSuccess)

                        }
                    }
                }
            }
        } else {
            aviOnNotificationsCenter.updateLocalNotificationToResolved(
                AviOnLocalNotificationCode.GROUP_ERROR,
                groupId,
                AviOnLocalNotificationTargetItemType.GROUP,
                AviOnLocalNotificationActionType.GROUP_REPAIR
            )
            // The saving dialog was never shown on this path, so the success dialog is shown
            // directly rather than updated.
            overlayDialogHelper.showGenericSavedDialog(
                currentFragmentManager,
                groupRepairSuccess
            )

        }
    }

    /**
     * Turns the callback-based add-to-group request into a suspending call that resumes with the
     * response code's success flag. The callback must reach onMessageEnd exactly once: if it never
     * does, the caller stays suspended, and a second resume of a suspendCoroutine continuation
     * throws IllegalStateException.
     */
    internal suspend fun convertAddToGroupToSuspend(id: Long, devices: List<Device>): Boolean  = suspendCoroutine { cont ->
        session.bluetoothLeService.addDevicesToGroup(id, devices, object : MessageResponseCallback<AcknowledgeMessageResponse> {

            override fun onMessageEnd(acknowledgeMessageResponse: AcknowledgeMessageResponse?, messageResponseCode: MessageResponseCode) {
                cont.resume(messageResponseCode.isSuccess)
            }
        })
    }

    /**
     * Suspending wrapper around deleting every group on one device, with the same resume-once rule
     * as convertAddToGroupToSuspend.
     */
    internal suspend fun convertTruncateGroupToSuspend(deviceId: Long): Boolean = suspendCoroutine { cont ->
        session.bluetoothLeService.deleteAllGroupsOnDevice(deviceId,
            object : MessageResponseCallback<AcknowledgeMessageResponse> {
                override fun onMessageEnd(acknowledgeMessageResponse: AcknowledgeMessageResponse?, messageResponseCode: MessageResponseCode) {
                    cont.resume(messageResponseCode.isSuccess)
                }
            })
    }

    /**
     * Called from both the success and the timeout path of restartMesh, whichever comes first.
     */
    private fun unregisterConnectionObserver() {
        val bleAction = BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED
        bleAction.unregister(aviOnApplication, mConnectionStateChangedReceived)
    }

    // Returns the ids of the devices that could not be repaired
    internal suspend fun repairGroupIntoDevice(group: Group, devices: List<Device>): Set<Long> {
        // A set, so a device that fails several steps is reported only once.
        val failedDeviceIds: MutableSet<Long> = Sets.newHashSet()

        AviOnLogger.v(TAG, "repairGroupIntoDevice for group ${group.name}")
        // An empty list means the whole group: every device in group.devices is repaired.
        val devicesToRepair = devices.ifEmpty {
            group.devices
        }
        // Devices are processed one after another. Each truncate and each add waits for its
        // acknowledgement before the next message is sent.
        devicesToRepair.forEach { device ->
            AviOnLogger.v(TAG, "truncating groups for device ${device.aviId}")
            val truncatedSuccessfully = convertTruncateGroupToSuspend(device.aviId)
            // If a device's groups could not be cleared, its id is recorded and none of its groups
            // are re-added.
            if (!truncatedSuccessfully) {
                failedDeviceIds.add(device.aviId)
            } else {
                // Re-adds every group listed in the device model, not only the group being
                // repaired. For example, if device 12 belongs to groups A and B, the truncate
                // succeeds, A is added and B fails, the result is {12}.
                device.groups.forEach { deviceGroup ->
                    AviOnLogger.v(
                        TAG,
                        "add group ${deviceGroup.aviId} for device ${device.aviId}"
                    )
                    val result = convertAddToGroupToSuspend(deviceGroup.aviId, Lists.newArrayList(device))
                    if (!result) {
                        failedDeviceIds.add(device.aviId)
                    }
                }
            }
        }
        AviOnLogger.v(TAG, "repairGroupIntoDevice finished")
        return failedDeviceIds
    }

    private var devicesId: Set<Long> = Sets.newHashSet()

    /**
     * An empty devicesId, the default, repairs every device of the group. The arguments are stored
     * before any check, so a later RetryEvent reuses them.
     */
    fun launchGroupRepair(
        fragmentManager: FragmentManager,
        groupId: Long,
        devicesId: Set<Long> = Sets.newHashSet()
    ) {
        AviOnLogger.i(TAG, "launchGroupRepair")
        this.currentFragmentManager = fragmentManager
        this.groupId = groupId
        this.devicesId = devicesId
        // While the mesh is inactive or in safe mode, only an informational alert is shown and no
        // repair can start from this call.
        if (!aviOnApplication.bleService.isMeshActive() || aviOnApplication.bleService.isOnSafeMode()) {
            OperableItemHelper.showAlert(
                fragmentManager,
                aviOnApplication.resources.getString(R.string.waiting_for_mesh),
                R.string.group_repair,
                R.string.ok,
                null
            )
        } else {
            OperableItemHelper.showAlert(
                fragmentManager,
                aviOnApplication.resources.getString(R.string.group_repair_message),
                R.string.group_repair,
                R.string.group_repair_action,
                R.string.cancel,
                Runnable {
                    // Runs only when the user confirms. Cancel does nothing.
                    startGroupRepair(groupId, devicesId)
                },
                null
            )
        }
    }

    fun onEvent(event: DismissOverlayEvent) {
        AviOnLogger.i(TAG, "DismissOverlayEvent launchGroupRepair")
        // Hides the overlay at once, without any delay.
        overlayDialogHelper.hideGenericDialogImmediate()
    }

    /**
     * Reports through success whether the mesh is usable again. In GATT mode the BLE service is
     * paused and resumed, and the result is true on the first CONNECTED broadcast or false after
     * 30 seconds. Node mode reports true at once, and every other mode reports false at once.
     */
    fun restartMesh(success: (Boolean)->Unit) {
        AviOnLogger.i(TAG, "Restart Mesh")
        restartMeshResult = success
        if(aviOnApplication.bleService.isOnGattMode()){
            aviOnApplication.bleService.pauseAndResume()
            val bleAction = BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED
            bleAction.register(aviOnApplication, mConnectionStateChangedReceived)
            // A new main-looper handler is made on each call, so removeCallbacksAndMessages in the
            // receiver clears only this call's timeout.
            handler = Handler(Looper.getMainLooper())
            handler?.postDelayed({
                AviOnLogger.i(TAG, "Restart Mesh failed")
                restartMeshResult(false)
                unregisterConnectionObserver()
            }, restartMeshTimeout)
        } else if (aviOnApplication.bleService.isOnNodeMode()) {
            restartMeshResult(true)
        } else {
            restartMeshResult(false)
        }

    }

    fun onEvent(event: RetryEvent) {
        AviOnLogger.i(TAG, "retry launchGroupRepair")
        overlayDialogHelper.hideGenericDialogImmediate()
        // Reruns the last stored repair with its saved group id and device ids. It skips the mesh
        // and safe-mode check and the confirmation alert that launchGroupRepair performs.
        if(currentFragmentManager != null){
            startGroupRepair(groupId, devicesId)
        }
    }

}
