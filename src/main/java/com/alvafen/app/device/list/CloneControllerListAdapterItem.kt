/*
 * Pairs a Controller with the clone-configuration row layout and builds its view holder against
 * the CloneConfigurationListAdapter given at construction.
 */
package com.alvafen.app.device.list

import android.view.View
import com.alvafen.R
import com.alvafen.app.common.list.AdapterItem
import com.alvafen.domain.Controller

/**
 * Item containing the Controller
 *
 */
internal class CloneControllerListAdapterItem(item: Controller, private val adapter: CloneConfigurationListAdapter) : AdapterItem<Controller, CloneConfigurationListItemViewHolder>(item) {

    override fun getLayoutRes(): Int {
        return R.layout.item_list_clone_configuration
    }

    /**
     * Ignores the adapter argument and passes the stored CloneConfigurationListAdapter, whose
     * selection methods the holder calls.
     */
    override fun createViewHolder(adapter: AviOnListAdapter<*, *>, view: View): CloneConfigurationListItemViewHolder {
        return CloneConfigurationListItemViewHolder(view, this.adapter)
    }
}
