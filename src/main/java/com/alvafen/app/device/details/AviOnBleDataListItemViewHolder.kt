/*
 * Binds one captured BLE data event to a sniffer row. The row shows the event's list position
 * together with its sender and verb, its time, and its formatted raw bytes.
 */
package com.alvafen.app.device.details

import android.text.Html
import android.view.View
import android.widget.TextView
import com.alvafen.R
import com.alvafen.app.common.list.ViewHolder
import com.alvafen.app.device.list.NotificationListItemViewHolder
import com.alvafen.bus.AviOnBleDataEvent
import com.alvafen.util.DateUtils

class AviOnBleDataListItemViewHolder(view: View,
                                     private val adapter: SnifferListAdapter) :
        ViewHolder<AviOnBleDataEvent>(view, adapter) {

    companion object {
        private val TAG = NotificationListItemViewHolder::class.java.simpleName
    }
    /**
     * Set by showItem, so getItem throws until a row has been bound.
     */
    private var mAviOnBleDataEvent: AviOnBleDataEvent? = null

    private val mHeaderLabel: TextView = view.findViewById(R.id.header)!!
    private val mTimeLabel: TextView = view.findViewById(R.id.time)!!
    private val mRawLabel: TextView = view.findViewById(R.id.raw)!!


    override fun getItem(): AviOnBleDataEvent {
        return mAviOnBleDataEvent!!
    }

    override fun showItem(aviOnBleDataEvent: AviOnBleDataEvent) {
        this.mAviOnBleDataEvent = aviOnBleDataEvent

        // The header reads as position, then "> ", then the HTML from
        // getSenderVerbNounOnPrettyFormat, for example "3> ..." for the event at position 3; the
        // position comes from the adapter.
        mHeaderLabel.text = Html.fromHtml(adapter.getPosition(aviOnBleDataEvent).toString() + "> " +
                getSenderVerbNounOnPrettyFormat(aviOnBleDataEvent.bleTarget, aviOnBleDataEvent.bleData))
        // Only the time of day is shown, at second resolution, for example 14:05:09; the date part
        // is dropped.
        mTimeLabel.text = DateUtils.get().formatDate(aviOnBleDataEvent.date, "HH:mm:ss")
        mRawLabel.text = Html.fromHtml(enhanceBleDataToPrettyFormat(aviOnBleDataEvent.bleData))
    }

}
