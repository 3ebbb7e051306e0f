package com.alvafen.nodeble

import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.RequiresApi

/**
 * Follows the advertising set of an [AdvertiserComponent] (Android 8 and up): keeps the started
 * set for reuse, forgets a stopped one, and after each packet went out releases the command queue
 * (through [OnAdvertisingEnabledRunnable]) once the packet has been on air long enough.
 */
@RequiresApi(Build.VERSION_CODES.O)
class OreoAndUpCallbackSet(val advertiser: AdvertiserComponent) : AdvertisingSetCallback() {

    private val handler = Handler(Looper.getMainLooper())

    override fun onAdvertisingSetStarted(advertisingSet: AdvertisingSet?, txPower: Int, status: Int) {
        Log.d(AdvertiserComponent.TAG, "onAdvertisingSetStarted status: $status")
        if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS && advertisingSet != null) {
            advertiser.currentAdvertisingSet = advertisingSet
            advertiser.useAdvertisingSet = true
            release(advertisingSet, true)
        } else {
            advertiser.currentAdvertisingSet = null
            advertiser.useAdvertisingSet = false
            release(null, true)
        }
    }

    override fun onAdvertisingSetStopped(advertisingSet: AdvertisingSet?) {
        Log.d(AdvertiserComponent.TAG, "onAdvertisingSetStopped")
        advertiser.currentAdvertisingSet = null
        advertiser.useAdvertisingSet = false
        advertiser.waitingAdvertising = false
        advertiser.normalAdvertising = false
    }

    override fun onAdvertisingDataSet(advertisingSet: AdvertisingSet?, status: Int) {
        Log.d(AdvertiserComponent.TAG, "onAdvertisingDataSet status: $status")
        release(advertisingSet, false)
    }

    override fun onAdvertisingEnabled(advertisingSet: AdvertisingSet?, enable: Boolean, status: Int) {
        Log.d(AdvertiserComponent.TAG, "onAdvertisingEnabled enable: $enable status: $status")
        release(advertisingSet, enable)
    }

    /**
     * A packet stays on air for a while (longer for stream packets) before the next one may go.
     */
    private fun release(advertisingSet: AdvertisingSet?, enable: Boolean) {
        val delay = if (advertiser.useExtendedCommandTime) EXTENDED_COMMAND_TIME_MS else COMMAND_TIME_MS
        handler.postDelayed(OnAdvertisingEnabledRunnable(this, advertisingSet, enable), delay)
    }

    companion object {
        private const val COMMAND_TIME_MS: Long = 120
        private const val EXTENDED_COMMAND_TIME_MS: Long = 480
    }
}
