/*
 * Asks the user to confirm a schedule check-up for an operable item, and restarts the BLE mesh
 * connection, reporting success or failure through a callback. launchDeviceScheduleRepair stores
 * the fragment manager that later dialogs use. It shows a confirmable alert only while the mesh is
 * active. restartMesh stores its callback and, in GATT mode, waits for either a CONNECTED
 * broadcast or a 30-second main-thread timeout, whichever comes first. The bean registers with its
 * EventManager after injection so that a DismissOverlayEvent hides the overlay.
 */
package com.alvafen.app.device.schedule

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
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.DismissOverlayEvent
import com.alvafen.event.EventManager
import com.alvafen.event.Subscriber
import com.alvafen.util.OperableItemHelper

import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

/**
 * As a singleton, its stored fragment manager, restart callback and handler are shared by all
 * callers, so a second restartMesh call replaces the pending callback.
 */
@EBean(scope = EBean.Scope.Singleton)
open class ScheduleRepairLauncher : Subscriber, LifecycleObserver {
    @App
    protected lateinit var aviOnApplication: AviOnApplication
    @Bean
    protected lateinit var aviOnNotificationsCenter: AviOnNotificationsCenter
    @Bean
    internal lateinit var session: AviOnSession
    @Bean
    internal lateinit var scheduleAndScenesHelper: ScheduleAndScenesHelper
    @Bean
    internal lateinit var overlayDialogHelper: OverlayDialogHelper
    /**
     * Assigned only in launchDeviceScheduleRepair, and ScheduleRepairResult reads it, so a repair
     * result arriving before any launch throws UninitializedPropertyAccessException.
     */
    internal lateinit var currentFragmentManager: FragmentManager

    protected var eventManager = EventManager()

    /**
     * Assigned at the start of restartMesh, before any branch invokes it.
     */
    private lateinit var restartMeshResult: (Boolean) -> Unit

    /**
     * Milliseconds, so the GATT-mode wait lasts 30 seconds.
     */
    private val restartMeshTimeout: Long = 30000

    /**
     * A new handler is created on each GATT-mode restart, and it holds only that restart's
     * timeout.
     */
    private var handler: Handler? = null

    @AfterInject
    fun afterInject() {
        eventManager.register(this)
    }

    fun launchDeviceScheduleRepair(fragmentManager: FragmentManager, targetId: Long) {
        AviOnLogger.i(TAG, "launchDeviceScheduleRepair")
        currentFragmentManager = fragmentManager

        val operableItem = session.currentLocation.getOperableItem(targetId)
        val itemName = operableItem.name

        // Only this branch passes a ScheduleRepairConfirmation carrying this launcher, the target
        // id and the name; the else branch shows an OK-only alert with no confirmation object.
        if (aviOnApplication.bleService.isMeshActive) {
            OperableItemHelper.showAlert(
                fragmentManager,
                aviOnApplication.resources.getString(R.string.start_schedule_check_up, itemName),
                R.string.schedule_check_up,
                R.string.start,
                R.string.cancel,
                ScheduleRepairConfirmation(this, targetId, itemName),
                null
            )
        } else {
            OperableItemHelper.showAlert(
                fragmentManager,
                aviOnApplication.resources.getString(R.string.start_schedule_check_up, itemName),
                R.string.schedule_check_up,
                R.string.ok,
                null
            )
        }
    }

    /**
     * Reached through the EventManager because afterInject registered this bean.
     */
    fun onEvent(event: DismissOverlayEvent) {
        overlayDialogHelper.hideDialog(OverlayHideCallback())
    }

    fun restartMesh(success: (Boolean) -> Unit) {
        AviOnLogger.i(TAG, "Restart Mesh")
        restartMeshResult = success

        if (aviOnApplication.bleService.isOnGattMode) {
            aviOnApplication.bleService.pauseAndResume()
            // The receiver is registered here, and only for GATT mode; both the timeout and the
            // receiver unregister it, so whichever finishes first leaves no receiver behind.
            BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(aviOnApplication, mConnectionStateChangedReceived)
            handler = Handler(Looper.getMainLooper())
            // If no CONNECTED state arrives within restartMeshTimeout, this reports false; it runs
            // on the main looper.
            handler?.postDelayed({
                AviOnLogger.i(TAG, "Restart Mesh failed")
                restartMeshResult.invoke(false)
                unregisterConnectionObserver()
            }, restartMeshTimeout)
        } else {
            // Outside GATT mode the result is immediate: true in node mode, false in any other
            // mode.
            if (aviOnApplication.bleService.isOnNodeMode) {
                restartMeshResult.invoke(true)
            } else {
                restartMeshResult.invoke(false)
            }
        }
    }

    private fun unregisterConnectionObserver() {
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(aviOnApplication, mConnectionStateChangedReceived)
    }

    private val mConnectionStateChangedReceived = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only CONNECTED cancels the pending timeout, unregisters and reports success; other
            // states (the pause's disconnect) leave the timeout running.
            // The broadcast must carry CONNECTION_STATE in its extras, or the non-null assertions
            // throw.
            AviOnLogger.d(TAG, "Connection state: " + intent.extras!!.get(BluetoothLeServiceActionParam.CONNECTION_STATE)!!)
            if (BLEBridge.ConnectionState.CONNECTED == intent.extras!!.get(BluetoothLeServiceActionParam.CONNECTION_STATE)) {
                AviOnLogger.i(TAG, "Restart Mesh completed")
                // Clearing every pending message drops the timeout, so the callback does not also
                // receive false after true.
                handler?.removeCallbacksAndMessages(null)
                unregisterConnectionObserver()
                restartMeshResult.invoke(true)
            }
        }
    }

    companion object {
        internal val TAG = ScheduleRepairLauncher::class.java.simpleName
    }
}
