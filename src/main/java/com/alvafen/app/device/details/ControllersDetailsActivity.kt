/*
 * Shows a controller's settings screen and saves its edits either at once or after the controller
 * wakes up. saveChanges chooses the path from saveRequiresWakeUp. The immediate path applies
 * association changes and closes the screen. The deferred path shows an overlay and sets
 * waitingForSave, and onEvent completes the save when a matching WakeUpPushEvent arrives. Between
 * onStart and onStop, model update broadcasts refresh the screen.
 */
package com.alvafen.app.device.details

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alvafen.R
import com.alvafen.app.ble.response.event.WakeUpPushEvent
import com.alvafen.app.changes.ChangesExecutor
import com.alvafen.app.common.OverlayDialog
import com.alvafen.app.common.OverlayDialog_
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.util.AssociationComponent
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.controller_settings)
open class ControllersDetailsActivity : AssociationActivity() {
    companion object {
        private val TAG = ControllersDetailsActivity::class.java.simpleName
    }

    @ViewById(R.id.associate_component)
    protected lateinit var associationComponentView: AssociationComponent

    @ViewById(R.id.text_create)
    protected lateinit var textCreateTv: TextView

    @ViewById(R.id.text_unlink)
    protected lateinit var textUnlinkTv: TextView

    /**
     * Registered in onStart and unregistered in onStop, so refreshes only happen between those two
     * calls.
     */
    private val changesBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refresh()
        }
    }

    override fun afterInit() {
        // With the flag false, saveChanges takes the immediate path unless something later sets it
        // to true.
        saveRequiresWakeUp = false
        configureHeader(settingsHeader)
    }

    override val associationComponent: AssociationComponent? get() = associationComponentView

    override fun getCreateNewTextView(): TextView? = textCreateTv

    override fun getUnlinkTextView(): TextView? = textUnlinkTv

    override fun onEvent(event: WakeUpPushEvent) {
        // A save is completed only when one is pending and the event belongs to this controller;
        // every event still reaches the superclass.
        if (waitingForSave) {
            val controller = (viewModel as ControllerDetailsViewModel).item
            if (event.belongsTo(controller)) {
                AviOnLogger.i(TAG, "WakeUpPushEvent for me!")
                updateAssociation()
                confirmSave()

                // Clearing the pending flag stops a later wake-up event for the same controller
                // from saving a second time.
                waitingForSave = false
                overlayDialog?.dismiss()
                saveCancelHelper.disableEditMode()
            }
        }
        super.onEvent(event)
    }

    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(this).registerReceiver(changesBroadcastReceiver, IntentFilter(ChangesExecutor.MODEL_UPDATED))
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changesBroadcastReceiver)
    }

    override fun saveChanges() {
        if (saveRequiresWakeUp) {
            // On the deferred path the overlay stays shown and the screen stays open until onEvent
            // dismisses the overlay.
            overlayDialog = OverlayDialog_.builder()
                .overlayType(OverlayDialog.OverlayType.ALMOST_DONE)
                .itemName((viewModel as ControllerDetailsViewModel).name)
                .build()
            overlayDialog?.show(supportFragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID")
            waitingForSave = true
        } else {
            // A missing association component counts as no change.
            val associationChanged = associationComponent?.isAssociationChanged() ?: false
            if (associationChanged) {
                val controllerDetailsViewModel = viewModel as ControllerDetailsViewModel
                // Battery-powered controllers skip the association update here, but confirmSave
                // still runs.
                if (!controllerDetailsViewModel.isBatteryPowered) {
                    updateAssociation()
                }
            }
            confirmSave()
            finish()
        }
    }
}
