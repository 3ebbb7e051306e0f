package com.alvafen.app.device.list

import android.view.View
import com.alvafen.R
import com.alvafen.app.common.list.AdapterItem
import com.alvafen.domain.OperableItem

/**
 * Adapter of the dashboard lists: one OperableItemListItemViewHolder row per device, group or
 * scene.
 */
class OperableItemListAdapter(items: List<OperableItem>) : AviOnListAdapter<OperableItemListAdapterItem, OperableItem>(items) {

    override fun createAdapterItem(item: OperableItem): OperableItemListAdapterItem {
        return OperableItemListAdapterItem(item, this)
    }

    /**
     * The item shown at this adapter position, if any.
     */
    fun getItemAt(position: Int): OperableItem? {
        return getModelItem(position).orNull()
    }
}

/**
 * Row of one operable item.
 */
class OperableItemListAdapterItem(item: OperableItem, private val adapter: OperableItemListAdapter) :
        AdapterItem<OperableItem, OperableItemListItemViewHolder>(item) {

    override fun getLayoutRes(): Int {
        return R.layout.list_operable_item
    }

    override fun createViewHolder(adapter: AviOnListAdapter<*, *>, view: View): OperableItemListItemViewHolder {
        return OperableItemListItemViewHolder(view, this.adapter)
    }
}
