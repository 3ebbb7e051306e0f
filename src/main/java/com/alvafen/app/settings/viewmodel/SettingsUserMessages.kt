package com.alvafen.app.settings.viewmodel

import androidx.lifecycle.MutableLiveData
import com.alvafen.app.settings.model.OneTimeEvent

/**
 * Messages the settings view model hands to its screen. The screen observes [sensorProgramming]
 * and shows the result of a sensor programming (success flag and the sensor's id).
 */
class SettingsUserMessages {

    val sensorProgramming = MutableLiveData<OneTimeEvent<Pair<Boolean, String>>>()

    fun sensorProgrammingCompleted(success: Boolean, sensorAviId: String) {
        sensorProgramming.postValue(OneTimeEvent(Pair(success, sensorAviId)))
    }
}
