/*
 * Wraps one local notification for display in the text_action_cell layout. It creates a
 * NotificationListItemViewHolder with the typed NotificationListAdapter supplied at construction.
 */
package com.alvafen.app.device.list

import android.view.View
import com.alvafen.R
import com.alvafen.app.common.list.AdapterItem
import com.alvafen.domain.AviOnLocalNotification

/**
 * Item containing the AviOnLocalNotification
 *
 */
class NotificationListAdapterItem(item: AviOnLocalNotification, private val adapter: NotificationListAdapter) : AdapterItem<AviOnLocalNotification, NotificationListItemViewHolder>(item) {

    override fun getLayoutRes(): Int {
        return R.layout.text_action_cell
    }

    /**
     * The generic adapter argument is unused; the holder receives the typed adapter stored in this
     * item.
     */
    override fun createViewHolder(adapter: AviOnListAdapter<*, *>, view: View): NotificationListItemViewHolder {
        return NotificationListItemViewHolder(view, this.adapter)
    }
}
