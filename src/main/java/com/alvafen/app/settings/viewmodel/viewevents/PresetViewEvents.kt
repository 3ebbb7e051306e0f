package com.alvafen.app.settings.viewmodel.viewevents

import com.alvafen.app.device.details.CompletePresetsView
import com.alvafen.domain.Preset

/** A preset chosen on the screen, either as a stored preset or as a single colour value. */
interface PresetViewEvents {
    fun onPresetSelected(preset: Preset?, mode: CompletePresetsView.COLOR_MODE, isItemFromUser: Boolean)
    fun onPresetSelected(colorChosen: Int, mode: CompletePresetsView.COLOR_MODE, isItemFromUser: Boolean)
}
