package com.alvafen.app.device.details

import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.domain.ControllerConfiguration

/**
 * Second step of turning event 2 on: the daylight mode has been written; unless dusk-to-dawn is
 * active the event 2 timer follows. Then the next pending change is sent.
 */
class EventTwoActiveCallback(
    private val configuration: ControllerConfiguration,
    private val keyToChange: String,
    private val viewModel: EcoControllerDetailsViewModel
) : MessageResponseCallback<AcknowledgeMessageResponse> {

    override fun onMessageEnd(message: AcknowledgeMessageResponse?, errorCode: MessageResponseCode?) {
        val next = viewModel.sendNextChange(keyToChange)
        if (!configuration.isDuskToDawnActive) {
            val duration = configuration.standByDuration
            val bleService = viewModel.getBLEService()
            if (bleService != null) {
                bleService.sensorTimer(viewModel.aviId, 1, viewModel.getHours(duration), viewModel.getMinutes(duration),
                    viewModel.getSeconds(duration), next)
                return
            }
        }
        next.onMessageEnd(message, errorCode)
    }
}
