package com.alvafen.util.analytics

import android.os.Bundle

/**
 * An analytics event: a name and its parameters, as AviOnApplication.logEvent hands them to the
 * analytics service.
 */
abstract class AvionEvent(val name: String) {

    /** The parameters of this event. */
    abstract val parameters: Bundle
}
