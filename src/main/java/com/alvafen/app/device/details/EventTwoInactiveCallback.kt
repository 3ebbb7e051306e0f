package com.alvafen.app.device.details

import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode

/**
 * Second step of turning event 2 off: the daylight mode has been disabled; the event 2 timer is
 * cleared (zero duration) and then the next pending change is sent.
 */
class EventTwoInactiveCallback(
    private val keyToChange: String,
    private val viewModel: EcoControllerDetailsViewModel
) : MessageResponseCallback<AcknowledgeMessageResponse> {

    override fun onMessageEnd(message: AcknowledgeMessageResponse?, errorCode: MessageResponseCode?) {
        val next = viewModel.sendNextChange(keyToChange)
        val bleService = viewModel.getBLEService()
        if (bleService != null) {
            bleService.sensorTimer(viewModel.aviId, 1, 0, 0, 0, next)
        } else {
            next.onMessageEnd(message, errorCode)
        }
    }
}
