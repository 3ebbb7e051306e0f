package com.alvafen.app.device.list

import android.view.View
import com.alvafen.R
import com.alvafen.app.common.list.AdapterItem
import com.alvafen.domain.Item
import com.alvafen.domain.Rab
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.flexibleadapter.items.ISectionable

/**
 * Adapter of the controllers screen: the remote-access bridges under one header, then the
 * controllers under the other. The model items are kept in that order (bridges first), so a
 * position without the headers indexes them.
 */
class ControllerListAdapter(rabs: List<Item>, private val rabsHeader: BasicHeader, private val controllersHeader: BasicHeader) :
        AviOnListAdapter<IFlexible<*>, Item>(emptyList()) {

    var rabsSize = 0
    var controllersSize = 0

    init {
        setItems(rabs)
    }

    /**
     * Appends an item (a controller) at the end of its section.
     */
    fun addItem(item: Item) {
        appendItem(item)
    }

    override fun createAdapterItem(item: Item): IFlexible<*> {
        return ControllerListAdapterItem(item, if (item is Rab) rabsHeader else controllersHeader, this)
    }
}

/**
 * Row of a bridge or a controller, in the section of its header.
 */
class ControllerListAdapterItem(item: Item, private var header: BasicHeader, private val adapter: ControllerListAdapter) :
        AdapterItem<Item, ControllerListItemViewHolder>(item), ISectionable<ControllerListItemViewHolder, BasicHeader> {

    override fun getLayoutRes(): Int {
        return R.layout.list_controller_item
    }

    override fun createViewHolder(adapter: AviOnListAdapter<*, *>, view: View): ControllerListItemViewHolder {
        return ControllerListItemViewHolder(view, this.adapter)
    }

    override fun getHeader(): BasicHeader {
        return header
    }

    override fun setHeader(header: BasicHeader) {
        this.header = header
    }
}
