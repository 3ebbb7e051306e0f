package com.alvafen.app.settings.viewmodel.viewevents

/** Changes of the high end trim. */
interface TrimViewEvents {
    fun onTrimChange(progress: Int, isItemFromUser: Boolean)
}
