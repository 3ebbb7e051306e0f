package com.alvafen.app.settings.model

import com.alvafen.domain.OperableItem

/**
 * What the header and the power buttons of the settings screen show of an item. [fill] copies the
 * item's current values into this instance and returns it.
 */
class ItemViewData {
    var aviId: Long = 0
    var itemName: String? = null
    var itemPicture: String? = null
    var itemPictureLastUpdate: String? = null
    var dimming: Int = 0
    var powerOnOff: Boolean = false
    var isFavorite: Boolean = false

    fun fill(item: OperableItem): ItemViewData {
        aviId = item.aviId
        itemName = item.name
        itemPicture = item.picture
        itemPictureLastUpdate = item.pictureLastUpdate
        dimming = item.dim()
        powerOnOff = item.isOn
        return this
    }
}
