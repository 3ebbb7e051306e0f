package com.alvafen.app.settings.model

/**
 * State of the candlelight switch; [fromUser] is true when the user toggled it.
 */
class CandlelightViewDataItem {
    var isActive: Boolean = false
    var fromUser: Boolean = false

    /** A state read from the item: not from the user. */
    fun updateValue(active: Boolean): CandlelightViewDataItem {
        isActive = active
        fromUser = false
        return this
    }
}
