package com.alvafen.app.device

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Toast
import com.alvafen.R
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.logger.AviOnLogger

/*
 * Factories for the listeners and callbacks that SettingsFragment hands to its cells and dialogs.
 * Each one returns the class of this package that does the work.
 */

internal fun aboutClickListener(fragment: SettingsFragment): View.OnClickListener = AboutClickListener(fragment)

internal fun ttlValueClickListener(fragment: SettingsFragment): View.OnClickListener = TtlClickListener(fragment)

internal fun rateClickListener(fragment: SettingsFragment): View.OnClickListener = RatingStatusClickListener(fragment)

internal fun blePowerClickListener(fragment: SettingsFragment): View.OnClickListener = BlePowerClickListener(fragment)

internal fun nodeModeClickListener(fragment: SettingsFragment): View.OnClickListener = NodeModeClickListener(fragment)

internal fun safeModeClickListener(fragment: SettingsFragment): View.OnClickListener = SafeModeClickListener(fragment)

internal fun scheduleCheckupClickListener(fragment: SettingsFragment): View.OnClickListener = ScheduleCheckupClickListener(fragment)

internal fun bridgeSettingsOkListener(connectionTimeout: EditText, bridgeLogicPicker: NumberPicker): DialogInterface.OnClickListener =
    BridgeSettingsClickListener(connectionTimeout, bridgeLogicPicker)

/**
 * Cancel of the bridge settings dialog: nothing is saved.
 */
internal val bridgeSettingsCancelListener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }

/**
 * The reachable devices dialog is a report only: choosing a row just closes it.
 */
internal val reachableItemClickListener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }

/**
 * The ping replies of the location scan are gathered from AviOnBleDataEvent, so the ping's own
 * result is not needed.
 */
internal val scanLocationPingCallback: MessageResponseCallback<MessageResponse> = SettingsMessageCallbackA

/**
 * Same for the reachable devices ping.
 */
internal val reachablePingCallback: MessageResponseCallback<MessageResponse> = SettingsMessageCallbackB

/**
 * Location schedule check-up: rewrites every schedule of the location on its devices under the
 * schedule repair overlay, which stays up at least SCHEDULE_CHECKUP_MIN_OVERLAY_TIME ms.
 */
internal class ScheduleCheckupClickListener(private val fragment: SettingsFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        val fragmentManager = fragment.fragmentManager ?: return
        fragment.overlayDialogHelper.showScheduleRepairDialog(fragmentManager)
        fragment.scheduleAndScenesHelper.migrateAllSchedules(object : MessageResponseCallback<AcknowledgeMessageResponse> {
            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                AviOnLogger.i(SettingsFragment.TAG, "Location schedule check-up finished: $code")
                if (MessageResponseCode.FAIL == code) {
                    fragment.overlayDialogHelper.hideDialog(object : OverlayDialogHelper.DialogCallback() {
                        override fun onFinish() {
                            fragment.activity?.let { Toast.makeText(it, R.string.generic_error, Toast.LENGTH_SHORT).show() }
                        }
                    })
                } else {
                    fragment.overlayDialogHelper.hideDialogWithTime(null, SettingsFragment.SCHEDULE_CHECKUP_MIN_OVERLAY_TIME)
                }
            }
        })
    }
}
