package com.alvafen.app.settings.viewmodel

/**
 * Receives the date and time read from a device (for the info dialog).
 */
interface OnDateTimeUpdateEvent {
    fun onDateAndTimeNotUpdated()
    fun onDateInfoLoaded(info: String)
    fun onTimeInfoLoaded(hour: String)
}
