/*
 * Acts on a Boolean success flag for a schedule repair of the confirmation's target item, reaching
 * the launcher's helpers through the confirmation. On true it shows the repair overlay with the
 * launcher's stored fragment manager, looks the item up again by id and migrates its schedules.
 * When migration ends, it closes the overlay through processCompleted. On false it completes the
 * overlay at once with an error flag of 1.
 */
package com.alvafen.app.device.schedule

import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.logger.AviOnLogger

internal class ScheduleRepairResult(private val confirmation: ScheduleRepairConfirmation) : (Boolean) -> Unit {
    override fun invoke(isSuccess : Boolean) {
        when (isSuccess) {
            true -> {
                confirmation.launcher.overlayDialogHelper.showScheduleRepairDialog(confirmation.launcher.currentFragmentManager)
                // The item is looked up by id at this point, so the location's current state is
                // used.
                val itemToMigrate = confirmation.launcher.session.currentLocation.getOperableItem(confirmation.targetId)
                confirmation.launcher.scheduleAndScenesHelper.migrateSchedulesForOperableItem(
                        itemToMigrate,
                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                            override fun onMessageEnd(response: AcknowledgeMessageResponse, code: MessageResponseCode) {
                                AviOnLogger.i(ScheduleRepairLauncher.TAG, "schedule repair finished, close overlay")
                                // A duplicated response counts as success: for example, a code
                                // that is not a success but is duplicated gives 0, and only a code
                                // that is neither gives 1.
                                val hasError = if (!code.isSuccess && !code.isDuplicated) 1 else 0
                                confirmation.launcher.overlayDialogHelper.processCompleted(hasError, confirmation.itemName)
                            }
                        }
                )

            }
            else -> {
                confirmation.launcher.overlayDialogHelper.processCompleted(1, confirmation.itemName)
            }
        }
    }
}
