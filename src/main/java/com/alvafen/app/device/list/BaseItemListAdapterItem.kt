package com.alvafen.app.device.list

import com.alvafen.R
import com.alvafen.app.common.list.ComposedAdapterItem
import com.alvafen.app.common.list.ViewHolder
import com.alvafen.domain.OperableItem

/**
 * Base AdapterItem of a list containing several items of type OperableItem
 *
 */
internal abstract class BaseItemListAdapterItem(item: OperableItem) : ComposedAdapterItem<OperableItem, ViewHolder<*>>(item) {

    /**
     * Every subclass shares this row layout unless it overrides this method.
     */
    override fun getLayoutRes(): Int {
        return R.layout.base_item_list_item
    }
}
