package com.alvafen.app.settings.model

import com.alvafen.app.ble.gateway.csr.command.ColorMode

/**
 * The colour mode the item is in (white, colour, ...) and whether candlelight is running.
 */
class CurrentColorModeItem(colorMode: ColorMode, candlelightActive: Boolean) {
    var colorModeItem: ColorMode = colorMode
        private set
    var isCandlelightActive: Boolean = candlelightActive
        private set

    fun updateValue(colorMode: ColorMode, candlelightActive: Boolean): CurrentColorModeItem {
        colorModeItem = colorMode
        isCandlelightActive = candlelightActive
        return this
    }
}
