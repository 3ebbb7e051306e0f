package com.alvafen.util.analytics

import android.os.Bundle

/**
 * A firmware update finished: its status, the attempt it took and, on failure, the error.
 */
class OTAEvent(val status: AvionEventStatus, val attempt: Int, val error: String?) : AvionEvent("ota") {

    override val parameters: Bundle
        get() = Bundle().apply {
            putString("status", status.value)
            putInt("attempt", attempt)
            if (error != null) putString("error", error)
        }
}
