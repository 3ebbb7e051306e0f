package com.alvafen.app.settings.viewmodel.viewevents

/** Changes of the hue slider. */
interface HueViewEvents {
    fun onHueChange(progress: Int, isItemFromUser: Boolean)
}
