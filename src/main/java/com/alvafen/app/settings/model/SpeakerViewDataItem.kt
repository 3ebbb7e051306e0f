package com.alvafen.app.settings.model

import com.alvafen.app.ble.response.SpeakerModeMessageResponse

/**
 * A speaker state for the screen: whether the speaker answered, the operation it answers
 * (1 mode read, 2 pairing, 3 mode write), the mode, and whether the change is a valid new one.
 */
class SpeakerViewDataItem(
    val reachable: Boolean,
    val operation: Int,
    val mode: SpeakerModeMessageResponse.SpeakerMode?,
    val validChange: Boolean
)
