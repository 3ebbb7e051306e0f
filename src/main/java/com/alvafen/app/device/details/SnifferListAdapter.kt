/*
 * Adapts a list of BLE data events for the sniffer screen, wrapping each event in an
 * AviOnBleDataAdapterItem tied to this adapter.
 */
package com.alvafen.app.device.details

import com.alvafen.app.device.list.AviOnListAdapter
import com.alvafen.bus.AviOnBleDataEvent

class SnifferListAdapter(aviOnBleDataList:List<AviOnBleDataEvent>) :AviOnListAdapter<AviOnBleDataAdapterItem,AviOnBleDataEvent>(aviOnBleDataList)  {

    override fun createAdapterItem(item: AviOnBleDataEvent): AviOnBleDataAdapterItem {
        return AviOnBleDataAdapterItem(
            item,
            this
        )
    }
}
