package com.alvafen.app.settings.viewmodel.viewevents

import com.alvafen.app.ble.response.SpeakerModeMessageResponse

/** Changes of the speaker mode (master / satellite). */
interface SpeakerViewEvents {
    fun onSpeakerSettingsChange(speakerMode: SpeakerModeMessageResponse.SpeakerMode, isItemFromUser: Boolean)
}
