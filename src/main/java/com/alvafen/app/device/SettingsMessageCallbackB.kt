/*
 * Supplies a singleton MessageResponseCallback that ignores every finished message, discarding
 * both the response and its result code.
 */
package com.alvafen.app.device

import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode

object SettingsMessageCallbackB : MessageResponseCallback<MessageResponse> {

    override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode?) {
        // nothing to do
    }
}
