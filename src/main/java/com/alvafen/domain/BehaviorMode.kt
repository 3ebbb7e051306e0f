package com.alvafen.domain

/**
 * A mode of a controller behavior, shown to the user by its [mode] label.
 */
interface BehaviorMode {
    val mode: String
}
