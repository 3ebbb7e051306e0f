package com.alvafen.app.device.details

import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode

/**
 * Follows the sensor-mode write of EcoControllerDetailsViewModel.saveSensorModeBLE: the slider
 * value is then written as the motion sensitivity or, for the photocell, as the photocell
 * sensitivity; with neither switch active the caller's callback gets the mode result.
 */
class SensorModeCallback(
    private val viewModel: EcoControllerDetailsViewModel,
    private val switchMotionActive: Boolean,
    private val switchPhotoActive: Boolean,
    private val avid: Long,
    private val sliderValue: Int,
    private val callback: MessageResponseCallback<AcknowledgeMessageResponse>
) : MessageResponseCallback<AcknowledgeMessageResponse> {

    override fun onMessageEnd(message: AcknowledgeMessageResponse?, errorCode: MessageResponseCode?) {
        when {
            switchMotionActive -> viewModel.saveMotionValueBLEOnly(avid, sliderValue, callback)
            switchPhotoActive -> viewModel.savePhotocellValueBLE(avid, sliderValue, callback)
            else -> callback.onMessageEnd(message, errorCode)
        }
    }
}
