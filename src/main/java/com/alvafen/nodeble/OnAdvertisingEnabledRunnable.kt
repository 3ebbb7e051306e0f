/*
 * Handles an advertising set being enabled or disabled. It reopens the component's send gate, and
 * if a normal-mode packet has gone out with nothing queued, it returns the set to low-power
 * parameters with empty data before checking the queue.
 */
package com.alvafen.nodeble

import android.bluetooth.le.AdvertisingSet
import android.util.Log

class OnAdvertisingEnabledRunnable(private val callbackSet: OreoAndUpCallbackSet, private val advertisingSet: AdvertisingSet?, private val enable: Boolean) : Runnable {

    override fun run() {
        //release the wait so the next queued command can be sent
        Log.d(AdvertiserComponent.TAG, "releasing waitingAdvertising for next command")
        callbackSet.advertiser.waitingAdvertising = false

        if (callbackSet.advertiser.normalAdvertising && callbackSet.advertiser.commandQueue.isEmpty()) {
            advertisingSet?.setAdvertisingParameters(callbackSet.advertiser.lowModeParameters)
            advertisingSet?.setAdvertisingData(callbackSet.advertiser.buildAdvertiseEmptyData())

            Log.d(AdvertiserComponent.TAG, "onAdvertisingEnabled switching to lowModeParameters")
            callbackSet.advertiser.normalAdvertising = false
        }

        callbackSet.advertiser.checkCommandQueue()

        // When an enable request brought no set, advertising is stopped.
        if(enable && advertisingSet == null) {
            callbackSet.advertiser.stopAdvertising()
        }
    }
}
