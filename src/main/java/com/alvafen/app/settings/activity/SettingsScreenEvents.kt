package com.alvafen.app.settings.activity

import android.app.AlertDialog
import android.content.Context
import android.view.View
import com.alvafen.R
import com.alvafen.app.ble.response.SpeakerModeMessageResponse
import com.alvafen.domain.ItemLocator

/**
 * The speaker mode the settings screen deals with: the mode read from or written to a device.
 */
typealias SpeakerMode = SpeakerModeMessageResponse.SpeakerMode

/**
 * Base of the events the item settings screen receives through its `onEvent(Event)` handler.
 */
open class Event

/** A device was claimed into the current location. */
class ClaimCompleteEvent : Event()

/** A device was unclaimed (removed from its location). */
class UnclaimCompleteEvent : Event()

/** A group was created or changed; [locator] names it. */
class OnGroupUpdate(val locator: ItemLocator) : Event()

/** The speaker mode a device reported as active. */
data class DeviceActiveSpeakerMode(val mode: SpeakerMode)

/**
 * A speaker message as answered by a device: whether it was reachable, which operation
 * (1 read mode, 2 pairing, 3 mode write) and the mode it reports, if any.
 */
data class SpeakerMessageFromDeviceWrapper(
    val reachable: Boolean,
    val operation: Int,
    val mode: SpeakerMode?,
    val validChange: Boolean
)

/** Tells the user that the device is now claimed. */
object ClaimedDeviceDialog {
    fun build(context: Context): AlertDialog = AlertDialog.Builder(context)
        .setTitle(R.string.device_claimed_title)
        .setMessage(R.string.device_claimed_message)
        .setPositiveButton(R.string.ok, null)
        .create()
}

/** Tells the user that the device was removed from the location. */
object UnClaimDeviceDialog {
    fun build(context: Context): AlertDialog = AlertDialog.Builder(context)
        .setTitle(R.string.device_unclaimed_title)
        .setMessage(R.string.device_unclaimed_message)
        .setPositiveButton(R.string.ok, null)
        .create()
}

/** Hides the view (GONE). */
fun View.gone() {
    visibility = View.GONE
}
