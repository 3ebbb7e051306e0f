package com.alvafen.app.settings.viewmodel.viewevents

/** Changes of the saturation slider. */
interface SaturationViewEvents {
    fun onSaturationChange(progress: Int, isItemFromUser: Boolean)
}
