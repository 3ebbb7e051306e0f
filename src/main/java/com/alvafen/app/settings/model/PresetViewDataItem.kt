package com.alvafen.app.settings.model

import com.alvafen.app.device.details.CompletePresetsView
import com.alvafen.domain.Preset

/**
 * The preset currently selected on the item and the colour mode it applies to. A selection is
 * acted on once: [getContentIfNotHandled] returns it the first time only.
 */
class PresetViewDataItem(var preset: Preset?, var mode: CompletePresetsView.COLOR_MODE) {

    private var handled = false

    fun getContentIfNotHandled(): PresetViewDataItem? {
        if (handled) return null
        handled = true
        return this
    }
}
