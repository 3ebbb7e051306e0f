package com.alvafen.app.settings.model

/** The high end trim (percentage) of an item; [fromUser] is true when the user changed it. */
class TrimViewDataItem {
    var highEndTrim: Int = 0
    var fromUser: Boolean = false

    /** A value read from the item: not from the user. */
    fun updateValue(highEndTrim: Int): TrimViewDataItem {
        this.highEndTrim = highEndTrim
        fromUser = false
        return this
    }
}
