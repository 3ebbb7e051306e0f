package com.alvafen.app.settings.viewmodel.viewevents

/** Changes of any of the R, G, B (and W) sliders. */
interface RGBWViewEvents {
    fun onAnyRGBWValuesChange(isItemFromUser: Boolean, isRGBWSupported: Boolean)
}
