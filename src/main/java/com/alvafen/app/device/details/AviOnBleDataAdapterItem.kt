/*
 * Wraps one AviOnBleDataEvent as a list entry that inflates the sniffer row layout and builds its
 * view holder.
 */
package com.alvafen.app.device.details

import android.view.View
import com.alvafen.R
import com.alvafen.app.common.list.AdapterItem
import com.alvafen.app.device.list.AviOnListAdapter
import com.alvafen.bus.AviOnBleDataEvent

class AviOnBleDataAdapterItem(item: AviOnBleDataEvent,
                              private val adapter: SnifferListAdapter) :
        AdapterItem<AviOnBleDataEvent, AviOnBleDataListItemViewHolder>(item) {

    /**
     * Passes the SnifferListAdapter given at construction rather than the adapter argument, so the
     * holder can ask it for the event's position.
     */
    override fun createViewHolder(adapter: AviOnListAdapter<*, *>, view: View): AviOnBleDataListItemViewHolder {
        return AviOnBleDataListItemViewHolder(view, this.adapter)
    }

    override fun getLayoutRes() = R.layout.sniffer_list_row

}
