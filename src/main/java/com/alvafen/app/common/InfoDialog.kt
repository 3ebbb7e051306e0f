/*
 * Shows a device information dialog built from a HardwareDescriptor fragment argument, covering
 * firmware state, MAC, IP, clock, battery and product, with refresh, sync and dismiss buttons.
 * After the views are bound, afterViews registers the fragment with its own EventManager, fills
 * the views through updateViews and posts an initial RefreshInfoEvent. Button clicks and dismissal
 * post RefreshInfoEvent, SyncInfoEvent or DismissInfoEvent. Outside callers push fresh readings
 * through the public update methods, and connection or firmware events rebuild the views. Every
 * update method reaches into requireView(), so it may run only while the fragment's view exists.
 */
package com.alvafen.app.common

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.PermissionsManager
import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer
import com.alvafen.app.ble.response.event.FirmwareVersionPushEvent
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.ConnectionEvent
import com.alvafen.bus.DismissInfoEvent
import com.alvafen.bus.RefreshInfoEvent
import com.alvafen.bus.SyncInfoEvent
import com.alvafen.domain.HardwareDescriptor
import com.alvafen.domain.User
import com.alvafen.event.EventManager
import com.alvafen.event.Subscriber
import com.alvafen.util.StringUtils
import com.alvafen.util.ViewUtils
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.FragmentArg

@EFragment(R.layout.info_dialog_layout)
open class InfoDialog : DialogFragment(), Subscriber {

	companion object {
		const val INFO_DIALOG_FRAGMENT_ID = "INFO_DIALOG_FRAGMENT_ID"
		/**
		 * Battery thresholds used by updateBatteryLevel: a level below RECHARGE reads as recharge,
		 * a level from RECHARGE up to just below LOW reads as low, and LOW or above reads as good.
		 */
		private const val LOW = 90
		private const val RECHARGE = 80
		private val TAG = InfoDialog::class.java.simpleName
	}

	@Bean protected var permissionsManager: PermissionsManager? = null
	@FragmentArg var hardwareDescriptor: HardwareDescriptor? = null
	@FragmentArg var title: String? = null
	@FragmentArg var infoType: InfoType? = null
	/**
	 * Each dialog instance has its own manager, and this fragment registers with it in afterViews
	 * and unregisters in onDismiss.
	 */
	private val eventManager = EventManager()
	@FragmentArg var shouldDisplayCheckUp: Boolean? = false

	enum class InfoType {
		DISMISS,
		REFRESH_AND_SYNC
	}

	private fun requestRefresh() {
		eventManager.post(RefreshInfoEvent())
	}

	/**
	 * The firmware rows are shown only under the AviOn branding. When needed, the status text is
	 * picked in this order: needs update and update available gives the ready text, needs update
	 * alone gives the available text, and anything else gives the no-update text.
	 */
	fun updateFirmwareVersions(firmwareVersions: Array<String>? = null) {
		if (hardwareDescriptor != null) {
			requireView().findViewById<TextView>(R.id.firmware_updates_value)
					.visibility = if (AviOnApplication.isAviOnBranding()) View.VISIBLE else View.GONE
			requireView().findViewById<TextView>(R.id.firmware_updates_title)
					.visibility = requireView().findViewById<TextView>(R.id.firmware_updates_value).visibility

			val hd = hardwareDescriptor as HardwareDescriptor

			if (hd.isFirmwareNeedsUpdate && hd.isFirmwareUpdateAvailable) {
				val context = context

				if (context != null) {
					requireView().findViewById<TextView>(R.id.firmware_updates_value).text = context.getString(R.string.firmware_ready, hd.firmwareToUpdate().version)
				}

			}
			else if (hd.isFirmwareNeedsUpdate) {
				val context = context

				if (context != null) {
					requireView().findViewById<TextView>(R.id.firmware_updates_value).text = context.getString(R.string.firmware_available, hd.firmwareToUpdate().version)
				}
			}
			else {
				val context = context

				if (context != null) {
					requireView().findViewById<TextView>(R.id.firmware_updates_value).text = context.getString(R.string.firmware_no_update)
				}
			}
		}

		// The versions are joined in array order, so ["1.2", "3.4"] shows "1.2 / 3.4". A null or
		// empty array leaves the current firmware text unchanged.
		if (firmwareVersions != null) {
			if (firmwareVersions!!.isNotEmpty()) {
				var displayValue = ""
				val firmwares = firmwareVersions
				val firmwaresLength = firmwares.size

				// Joins all versions with " / "
				for (i in 0 until firmwaresLength) {
					val firmware = firmwares[i]
					displayValue += (if (i > 0) " / " else "") + firmware
				}
				requireView().findViewById<TextView>(R.id.firmware_value).text = displayValue
			}
		}
	}

	private fun updateViews() {
		val aviOnApplication = AviOnApplication.getInstance()
		val isMeshActive = aviOnApplication.isMeshActive
		// A null infoType leaves the button visibility as the layout declares it.
		when (infoType) {
			InfoType.DISMISS -> {
				requireView().findViewById<TextView>(R.id.button_refresh)?.visibility = View.GONE
				requireView().findViewById<TextView>(R.id.button_sync)?.visibility = View.GONE
				requireView().findViewById<TextView>(R.id.dismiss)?.visibility = View.VISIBLE
			}
			InfoType.REFRESH_AND_SYNC -> {
				requireView().findViewById<TextView>(R.id.button_refresh)?.visibility = View.VISIBLE
				requireView().findViewById<TextView>(R.id.button_sync)?.visibility = View.VISIBLE
				requireView().findViewById<TextView>(R.id.dismiss)?.visibility = View.VISIBLE
			}
			null -> {}
		}
		// Refresh and sync stay clickable only while the mesh is active, and the connection events
		// that call updateViews again keep this current.
		ViewUtils.enableDisableView(requireView().findViewById<TextView>(R.id.button_refresh), isMeshActive)
		ViewUtils.enableDisableView(requireView().findViewById<TextView>(R.id.button_sync), isMeshActive)
		requireView().findViewById<View>(R.id.top_panel).background = resources.getDrawable(R.drawable.rounded_top_dark_layout)
		requireView().findViewById<View>(R.id.title_divider)?.setBackgroundColor(resources.getColor(R.color.white))
		requireView().findViewById<TextView>(R.id.title_text).setTextColor(resources.getColor(R.color.white))
		requireView().findViewById<TextView>(R.id.title_text).gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
		if (hardwareDescriptor != null) {
			requireView().findViewById<TextView>(R.id.title_text)?.text = title
			val hasClock = hardwareDescriptor!!.hasClock()
			if (hasClock) {
				requireView().findViewById<LinearLayout>(R.id.date_layout)?.visibility = View.VISIBLE
			}
			else {
				// A device without a clock has no date to sync, so the sync button is hidden here
				// even under REFRESH_AND_SYNC.
				requireView().findViewById<LinearLayout>(R.id.date_layout)?.visibility = View.GONE
				requireView().findViewById<TextView>(R.id.button_sync)?.visibility = View.GONE
			}
			val isMonitoring = hardwareDescriptor!!.isBatteryPowered
			if (isMonitoring) {
				requireView().findViewById<TextView>(R.id.battery_title)?.visibility = View.VISIBLE
				requireView().findViewById<TextView>(R.id.battery_value)?.visibility = View.VISIBLE
				requireView().findViewById<TextView>(R.id.wake_up_text)?.visibility = View.VISIBLE
			}
			else {
				requireView().findViewById<TextView>(R.id.battery_title)?.visibility = View.GONE
				requireView().findViewById<TextView>(R.id.battery_value)?.visibility = View.GONE
				requireView().findViewById<TextView>(R.id.wake_up_text)?.visibility = View.GONE
			}
			updateFirmwareVersions(hardwareDescriptor!!.firmwares)
			val mac = hardwareDescriptor!!.getFormattedMacAddress()
			updateMACAddress(mac)
			updateRabIp(hardwareDescriptor!!.ip)
			val user = User.getInstance()
			val credentials = user.getCredentials()
			// Product and vendor names are shown only to test accounts.
			if (credentials.isTestAccount()) {
				requireView().findViewById<TextView>(R.id.product_title)?.visibility = View.VISIBLE
				requireView().findViewById<TextView>(R.id.product_value)?.visibility = View.VISIBLE
				requireView().findViewById<TextView>(R.id.product_value)?.text = String.format("%s / %s", hardwareDescriptor!!.product.name, hardwareDescriptor!!.product.vendorName)
			}
		}
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		// The dialog can be cancelled by back or an outside touch, and that also ends in
		// onDismiss.
		val dialog = Dialog(activity!!, R.style.InfoDialogTheme)
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
		dialog.setCancelable(true)
		return dialog
	}

	@AfterViews
	fun afterViews() {
		eventManager.register(this)
		updateViews()
		requestRefresh()
	}

	@Click
	fun button_refresh() {
		eventManager.post(RefreshInfoEvent())
	}

	@Click
	fun button_sync() {
		eventManager.post(SyncInfoEvent())
	}

	@Click
	override fun dismiss() {
		super.dismiss()
	}

	/**
	 * The dismiss event is posted before unregistering, then the superclass finishes the
	 * dismissal.
	 */
	override fun onDismiss(dialog: DialogInterface) {
		eventManager.post(DismissInfoEvent())
		eventManager.unregister(this)
		super.onDismiss(dialog)
	}

	/**
	 * The connection state can change isMeshActive, so the whole view is rebuilt to enable or
	 * disable the buttons.
	 */
	fun onEventMainThread(event: ConnectionEvent) {
		AviOnLogger.i(TAG, "ConnectionEvent received, state: " + event.isConnected())
		updateViews()
	}

	/**
	 * For example, 79 gives recharge, 85 gives low and 90 gives good.
	 */
	fun updateBatteryLevel(batteryLevel: Int) {
		if (!StringUtils.isNullOrEmpty(batteryLevel.toString())) {
			val batteryLevelDescription: String
			if (batteryLevel < RECHARGE) {
				batteryLevelDescription = getString(R.string.recharge)
			}
			else if (batteryLevel < LOW) {
				batteryLevelDescription = getString(R.string.low)
			}
			else {
				batteryLevelDescription = getString(R.string.good)
			}
			requireView().findViewById<TextView>(R.id.battery_value)?.text = batteryLevelDescription
		}
	}

	/**
	 * A null or empty date keeps the text already on screen, as does updateTime below.
	 */
	fun updateDate(date: String?) {
		if (!StringUtils.isNullOrEmpty(date) && requireView().findViewById<TextView>(R.id.date_value) != null) {
			requireView().findViewById<TextView>(R.id.date_value)?.text = date
		}
	}

	fun updateMACAddress(macAddressString: String) {
		if (!StringUtils.isNullOrEmpty(macAddressString)) {
			val macAddressView = requireView().findViewById<TextView>(R.id.mac_address_value)
			if (macAddressView != null) {
				// Colons are stripped before the sanitizer reformats the address, and the result
				// is upper-cased, so input with or without separators ends up in the same
				// displayed form.
				val macAddressText = MACAddressSanitizer.changeOriginalFormat(macAddressString.replace(":", ""))
				macAddressView.text = macAddressText.toUpperCase()
			}
		}
	}

	/**
	 * The IP rows appear only for products marked isRab and only when an IP is present, and
	 * nothing changes while no descriptor is set.
	 */
	fun updateRabIp(ip: String?) {
		if (hardwareDescriptor != null) {
			val isRab = hardwareDescriptor!!.product.isRab

			if (isRab && !StringUtils.isNullOrEmpty(ip)) {
				requireView().findViewById<TextView>(R.id.rab_ip_title)?.visibility = View.VISIBLE
				requireView().findViewById<TextView>(R.id.rab_ip_value)?.visibility = View.VISIBLE
				requireView().findViewById<TextView>(R.id.rab_ip_value)?.text = ip
			}
			else {
				requireView().findViewById<TextView>(R.id.rab_ip_title)?.visibility = View.GONE
				requireView().findViewById<TextView>(R.id.rab_ip_value)?.visibility = View.GONE
			}
		}
	}

	fun updateTime(time: String?) {
		if (!StringUtils.isNullOrEmpty(time) && requireView().findViewById<TextView>(R.id.time_value) != null) {
			requireView().findViewById<TextView>(R.id.time_value)?.text = time
		}
	}

	/**
	 * A firmware version push rebuilds the whole view, which reloads the firmware rows from the
	 * descriptor.
	 */
	fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: FirmwareVersionPushEvent?) {
		updateViews()
	}
}
