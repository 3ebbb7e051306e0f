/*
 * Adapts a list of local notifications, wrapping each one in a NotificationListAdapterItem that
 * keeps a reference back to this adapter.
 */
package com.alvafen.app.device.list

import com.alvafen.domain.AviOnLocalNotification

/**
 * Adapter for a list of local notifications
 *
 */

class NotificationListAdapter(aviOnLocalNotifications: List<AviOnLocalNotification>) : AviOnListAdapter<NotificationListAdapterItem, AviOnLocalNotification>(aviOnLocalNotifications) {

    override fun createAdapterItem(item: AviOnLocalNotification): NotificationListAdapterItem {
        return NotificationListAdapterItem(item, this)
    }
}
