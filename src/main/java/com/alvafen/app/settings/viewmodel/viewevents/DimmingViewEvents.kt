package com.alvafen.app.settings.viewmodel.viewevents

/** Changes of the dim slider. */
interface DimmingViewEvents {
    fun onDimmingChange(progress: Int, isItemFromUser: Boolean)
}
