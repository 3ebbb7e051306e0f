package com.alvafen.app.device.details

import com.alvafen.app.ble.response.MessageResponseCallback

/**
 * Dimmer-speed (fade time) settings. The dialog talks to its view model through
 * [DimmerSpeedViewModel], which reads and writes the item's fade time over the mesh.
 */
class DimmerSpeedDialog {

    interface DimmerSpeedViewModel {
        fun getFadeTime(messageResponseCallback: MessageResponseCallback<*>)
        fun setFadeTime(fadeTimeInSeconds: Int)
        fun isCandlelightActive(): Boolean
    }
}
