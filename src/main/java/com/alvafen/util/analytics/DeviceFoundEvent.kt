package com.alvafen.util.analytics

import android.os.Bundle

/**
 * Devices were found by a scan; the trigger tells what started the scan.
 */
class DeviceFoundEvent(val trigger: Trigger) : AvionEvent("device_found") {

    enum class Trigger {
        MANUAL,
        AUTOMATIC
    }

    override val parameters: Bundle
        get() = Bundle().apply {
            putString("trigger", trigger.name.lowercase())
        }
}
