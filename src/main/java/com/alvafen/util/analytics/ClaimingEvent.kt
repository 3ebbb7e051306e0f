package com.alvafen.util.analytics

import android.os.Bundle

/**
 * A claiming run finished: how many devices were added, and how many failed.
 */
class ClaimingEvent @JvmOverloads constructor(
    val status: AvionEventStatus,
    val devicesOk: Int,
    val devicesError: Int = 0
) : AvionEvent("claiming") {

    override val parameters: Bundle
        get() = Bundle().apply {
            putString("status", status.value)
            putInt("devices_ok", devicesOk)
            putInt("devices_error", devicesError)
        }
}
