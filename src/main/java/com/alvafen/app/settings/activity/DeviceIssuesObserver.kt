package com.alvafen.app.settings.activity

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.alvafen.app.common.ActionUnavailableDialog
import com.alvafen.app.settings.viewmodel.OperableItemSettingsViewModel

/**
 * Observes the result of a device issues check, shows the matching message and then stops
 * observing.
 */
class DeviceIssuesObserver(private val activity: OperableItemSettingsActivity, private val result: LiveData<Int>) : Observer<Int> {

  override fun onChanged(integer: Int?) {

    when {
        integer == 99 -> {
        activity.userMessage.showDeviceScannedAndNoIssuesFound()
      } integer == 101 -> activity.userMessage.showCouldNotConnectToDevice { activity.userMessage.dismiss() }
        integer == 102 -> {
        // Flag the device as deleted by the check before removing it from the location
        activity.userMessage.showReachedPleaseWait()
        activity.deviceDeletedFromCheck = true
        (activity.viewModel as OperableItemSettingsViewModel).removeDeviceFromLocation()
        activity.userMessage.showAddBackTheDevice { activity.backToHome() }
      } integer == 103 -> {
        ActionUnavailableDialog.show(activity)
        activity.userMessage.dismiss()
      }
    }
    // Removed after the first value, whatever it is, so one check is handled once. Null or codes
    // other than 99 and 101 to 103 show nothing.
    result.removeObserver(this)
  }
}
