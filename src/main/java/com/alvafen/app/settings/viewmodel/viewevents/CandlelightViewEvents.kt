package com.alvafen.app.settings.viewmodel.viewevents

/** Changes of the candlelight switch. */
interface CandlelightViewEvents {
    fun onCandlelightStatusChange(active: Boolean, isItemFromUser: Boolean)
}
