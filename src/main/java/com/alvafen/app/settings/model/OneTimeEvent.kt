package com.alvafen.app.settings.model

/**
 * Wraps content posted through LiveData so that it is handled once: [getContentIfNotHandled]
 * returns the content the first time and null afterwards (e.g. after a configuration change
 * re-delivers the last value).
 */
open class OneTimeEvent<out T>(private val content: T) {

    var hasBeenHandled = false
        private set

    fun getContentIfNotHandled(): T? {
        return if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }
    }

    fun peekContent(): T = content
}
