package com.alvafen.app.device.details

import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.ConfigurationMessageResponse
import com.alvafen.app.ble.response.EmptyMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.domain.Controller

import org.androidannotations.annotations.EBean

/**
 * A Cree backlight controller: backlight colour (with its palette number), intensity, on/off and
 * the key tone. Changes are stored on the controller, pushed to the server, and written to the
 * controller over the mesh (colour, then on/off, then tone).
 */
@EBean
open class CreeBacklightControllerDetailsViewModel : BaseControllerDetailsViewModel<Controller>() {

    companion object {
        private val TAG = CreeBacklightControllerDetailsViewModel::class.java.simpleName
    }

    /**
     * No configuration is read from a Cree controller: the stored one is shown.
     */
    override fun fetchConfiguration(callback: MessageResponseCallback<ConfigurationMessageResponse>) {
        callback.onMessageEnd(null, MessageResponseCode.SUCCESS)
    }

    /**
     * Stores the whole backlight configuration (and any pending name/picture), then writes it to
     * the controller; [response] gets the result of the last write.
     */
    fun saveChanges(response: EmptyMessageResponse, color: Int, colorIndex: Int, intensity: Int, isOn: Boolean, isToneOn: Boolean) {
        val configuration = item.controllerConfiguration
        configuration.backgroundColor = color.toLong()
        configuration.backgroundColorIndex = colorIndex
        configuration.intensity = intensity
        configuration.isOn = isOn
        configuration.isToneOn = isToneOn
        confirmChanges()
        saveCreeConfigBLE(aviId, color, intensity, isOn, isToneOn, response)
    }

    /**
     * Stores and writes a newly picked backlight colour; the tone stays as stored.
     */
    fun saveBacklightColor(color: Int, colorIndex: Int, intensity: Int, isOn: Boolean, response: EmptyMessageResponse) {
        val configuration = item.controllerConfiguration
        configuration.backgroundColor = color.toLong()
        configuration.backgroundColorIndex = colorIndex
        configuration.intensity = intensity
        configuration.isOn = isOn
        saveAndUpdate()
        saveCreeConfigBLE(aviId, color, intensity, isOn, configuration.isToneOn, response)
    }

    /**
     * Writes colour and intensity, then on/off, then the tone, one after another.
     */
    fun saveCreeConfigBLE(avid: Long, color: Int, intensity: Int, isOn: Boolean, isToneOn: Boolean,
                          callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        val bleService = bleService
        if (bleService == null) {
            callback.onMessageEnd(null, MessageResponseCode.FAIL)
            return
        }
        AviOnLogger.i(TAG, "Cree backlight " + avid + ": color " + color + " intensity " + intensity + " on " + isOn + " tone " + isToneOn)
        bleService.creeBacklightDimming(avid, color, intensity, object : MessageResponseCallback<AcknowledgeMessageResponse> {
            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                bleService.creeBacklightOnOff(avid, isOn, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                    override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                        bleService.creeBacklightTone(avid, isToneOn, callback)
                    }
                })
            }
        })
    }
}
