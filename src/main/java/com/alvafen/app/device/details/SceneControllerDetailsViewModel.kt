/*
 * Associates and disassociates a scene controller's preset slots with one operable item over the
 * BLE service, one slot per message. Both walks keep their position in the shared processingSlot
 * field. They advance it only from the previous message's completion callback, then call
 * themselves again until the last slot is passed, and report through AssociationCallback. A FAIL
 * status stops the walk and reports the slot that failed, leaving processingSlot on it.
 * associateWithPreset leaves processingSlot past its last slot, so initSlots must run before a new
 * association walk; the disassociation walk resets it to 1 itself when done.
 */
package com.alvafen.app.device.details

import com.alvafen.app.ble.gateway.csr.command.ControllerAssociationAction
import com.alvafen.app.ble.response.ConfigurationMessageResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.domain.ControlledAction
import com.alvafen.domain.Controller
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.OperableItem
import com.google.common.collect.Lists
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.EBean

@EBean
open class SceneControllerDetailsViewModel :
    BaseControllerDetailsViewModel<Controller>() {

    companion object {
        private val TAG = SceneControllerDetailsViewModel::class.java.simpleName
    }

    /**
     * Next slot to send, counted from 1. Both walks share it, so only one walk may run at a time.
     */
    private var processingSlot = 1
    /**
     * Builds the action for one slot and also records it on this controller's item, so each call
     * adds one more controlled action. The dim value falls by 64 per slot: slot 1 gives 255, slot
     * 3 gives 127 and slot 4 gives 63. A slot outside 1 to 4 keeps 255.
     */
    private fun getPresetActionForSlot(item: OperableItem, presetSlot: Int): ControlledAction {
        var action = ControlledAction(presetSlot, item.aviId)

        var dimValue = 255

        when (presetSlot) {
            1 -> dimValue = 255
            2 -> dimValue = 191
            3 -> dimValue = 127
            4 -> dimValue = 63
        }

        // The primary action is a two-element list: the dim-value action code followed by the
        // level chosen above.
        var actionValue =
            Lists.newArrayList(ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_DIM_VALUE.code.toInt(), dimValue)

        action.primaryAction = actionValue

        this.item.addControlledItem(action)

        return action
    }


    /**
     * Runs on a background thread. Example for step 1: slots 1 and 2 are sent in turn, each only
     * after the previous reply. Then onAssociateCompletedCallback(1) fires with processingSlot
     * left at 3.
     */
    @Background
    open fun associateWithPreset(operableItem: OperableItem, step: Int, callback: AssociationCallback) {

        AviOnLogger.d(TAG, "associateWithPreset Item ID: ${operableItem.aviId} - step: $step")

        // Step 1 covers slots 1 to 2; any other step covers slots 1 to 4.
        if (processingSlot <= getLastIndexForSlotSaveSlots(step)) {

            getBLEService()?.associate(item, getPresetActionForSlot(operableItem, processingSlot),
                object : MessageResponseCallback<MessageResponse> {
                    override fun onMessageEnd(
                        message: MessageResponse,
                        status: MessageResponseCode
                    ) {

                        if (MessageResponseCode.FAIL == status) {
                            callback.onAssociationErrorForSlot(processingSlot)
                        } else {
                            // Advance before calling again, since the next call reads
                            // processingSlot to pick its slot.
                            processingSlot++
                            associateWithPreset(operableItem, step, callback)
                        }
                    }
                }
            )
        } else {
            callback.onAssociateCompletedCallback(step)
        }
    }


    override fun fetchConfiguration(callback: MessageResponseCallback<ConfigurationMessageResponse>) {
    }


    /**
     * Sends a disassociate for each slot from processingSlot up to 4 except slotToInsert, one at a
     * time, each after the previous reply. Example with slotToInsert 3, starting at 1: slots 1, 2
     * and 4 are sent and 3 is skipped. Then processingSlot returns to 1 and
     * onDisassociateCompletedCallback(2, itemLocator, 3) fires.
     */
    @Background
    open fun disassociateFromPreset(
        step: Int,
        callback: AssociationCallback,
        itemLocator: ItemLocator?,
        slotToInsert: Int
    ) {
        AviOnLogger.d(TAG, "disassociateFromPreset - step: $step")

        if (processingSlot != slotToInsert && processingSlot <= 4) {

            var itemToRemove = getItem()
            itemToRemove.operableItem = null // reset the Scene Controller to be sent to CSR
            getBLEService()?.disassociate(
                itemToRemove,
                object : MessageResponseCallback<MessageResponse> {
                    override fun onMessageEnd(
                        message: MessageResponse,
                        status: MessageResponseCode
                    ) {

                        if (MessageResponseCode.FAIL == status) {
                            callback.onAssociationErrorForSlot(processingSlot)
                        } else {

                            if (processingSlot <= 4) {
                                processingSlot++
                                disassociateFromPreset(step, callback, itemLocator, slotToInsert)
                            }
                        }
                    }
                },
                processingSlot
            )
        } else {
            // Reached for the skipped slot, which moves on without sending a message, and once the
            // slot passes 4, which ends the walk.
            if (processingSlot <= 4) {
                processingSlot = processingSlot + 1
                disassociateFromPreset(step, callback, itemLocator, slotToInsert)
            } else {

                // Reset here so a later walk starts from slot 1 without a call to initSlots.
                processingSlot = 1

                callback.onDisassociateCompletedCallback(2, itemLocator, slotToInsert)
            }
        }
    }

    fun initSlots() {
        processingSlot = 1
    }

    private fun getLastIndexForSlotSaveSlots(step: Int): Int {
        return when (step) {
            1 -> 2
            else -> 4
        }
    }
}
