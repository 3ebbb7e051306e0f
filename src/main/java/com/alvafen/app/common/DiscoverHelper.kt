/*
 * Scans over BLE for one device by MAC address and reports the result through Callback as found,
 * not found or wrong connection mode. discover registers a broadcast receiver, starts the scan and
 * posts a timeout. Whichever comes first, the receiver seeing a matching MAC or the timeout after
 * scanTime ms, stops the scan, unregisters the receiver and reports. A callback must be set before
 * calling discover, which otherwise does nothing.
 */
package com.alvafen.app.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import com.alvafen.app.AviOnApplication
import com.alvafen.app.ble.BluetoothLeService
import com.alvafen.app.ble.BluetoothLeServiceAction
import com.alvafen.app.ble.BluetoothLeServiceActionParam
import com.alvafen.app.logger.AviOnLogger
import org.androidannotations.annotations.App
import org.androidannotations.annotations.EBean

/**
 * Helper class for discover
 *
 * @property scanTime the amount of time for discover scan.
 * @property callback the discover result callback.
 * @property macAddressToDiscover the device mac address used to discover the device.
 * @property discoverDeviceReceiver the broadcast receiver to get discover result.
 */
@EBean open class DiscoverHelper
{
	@App protected lateinit var application: AviOnApplication
	private val handler = Handler()
	private var discoverDeviceReceiver = DiscoverDeviceReceiver()

	val bleService: BluetoothLeService
		get() = application.bleService

	var scanTime = DEFAULT_SCAN_TIME
	var callback: Callback? = null
	private var macAddressToDiscover: String? = null

	fun discover(macAddress: String)
	{
		callback?.let {
			// Scanning is attempted only in GATT mode, and otherwise the callback gets
			// DISCOVER_CONNECTION_MODE_ERROR at once.
			if (bleService.isOnGattMode)
			{
				macAddressToDiscover = macAddress
				BluetoothLeServiceAction.ON_DEVICE_DISCOVERED.register(application, discoverDeviceReceiver)
				bleService.discover(true)
				// Scan timed out without finding the device
				val timeoutRunnable = Runnable {
					AviOnLogger.v(TAG, "Device not found: $macAddress")
					bleService.discover(false)
					BluetoothLeServiceAction.ON_DEVICE_DISCOVERED.unregister(application, discoverDeviceReceiver)
					macAddressToDiscover = null
					// A fresh receiver instance is swapped in after the timeout unregisters the
					// old one.
					discoverDeviceReceiver = DiscoverDeviceReceiver()
					it.onResult(DISCOVER_DEVICE_NOT_FOUND)
				}
				handler.postDelayed(timeoutRunnable, scanTime)
			}
			else
			{
				it.onResult(DISCOVER_CONNECTION_MODE_ERROR)
			}
		}
	}

	interface Callback
	{
		fun onResult(result: Int)
	}

	private inner class DiscoverDeviceReceiver : BroadcastReceiver()
	{
		override fun onReceive(context: Context?, intent: Intent?)
		{
			if (intent != null)
			{
				val macAddress = intent.getStringExtra(BluetoothLeServiceActionParam.MAC_ADDRESS)
				AviOnLogger.v(TAG, "MAC found: $macAddress. Compare to device MAC: $macAddressToDiscover")

				// MACs are compared ignoring case, so aa:bb matches AA:BB, and broadcasts from
				// other devices are ignored while the scan goes on.
				if (macAddress != null
					&& !macAddress.isEmpty()
					&& macAddress.equals(macAddressToDiscover, true))
				{
					// Clears every pending task on this handler, including the timeout, so
					// NOT_FOUND cannot follow FOUND.
					handler.removeCallbacksAndMessages(null)
					bleService.discover(false)
					BluetoothLeServiceAction.ON_DEVICE_DISCOVERED.unregister(application, discoverDeviceReceiver)
					callback?.onResult(DISCOVER_DEVICE_FOUND)
				}
			}
		}
	}

	companion object
	{
		private val TAG = DiscoverHelper::class.java.simpleName
		// Result codes passed to Callback.onResult.
		const val DISCOVER_DEVICE_NOT_FOUND = 101
		const val DISCOVER_DEVICE_FOUND = 102
		const val DISCOVER_CONNECTION_MODE_ERROR = 103
		private const val DEFAULT_SCAN_TIME = 5000L
	}
}
