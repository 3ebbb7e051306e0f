package com.alvafen.app.settings.viewmodel.viewevents

/** Changes of the white temperature (CCT) slider. */
interface CCTViewEvents {
    fun onCCTChange(progress: Int, isItemFromUser: Boolean)
}
