/*
 * Applies a color read answer to the view model's item when run; a null or other response type
 * makes the cast throw.
 */
package com.alvafen.app.settings.viewmodel

import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.ReadColorResponse

internal class ReadColorResponseRunnable(private val viewModel: OperableItemSettingsViewModel, private val response: MessageResponse?) : Runnable {

    override fun run() {
        val readColorResponse = response as ReadColorResponse
        viewModel.item.colorUpdate(readColorResponse)
    }

}
