/*
 * Lets the user pick one of three BLE scan power levels from an alert and stores 0, 1 or 2 as
 * connectionPower in the current user's credentials. Each button writes the value, refreshes the
 * fragment's blePowerCellView text and saves the user before closing. Cancelling with back or an
 * outside touch leaves the setting unchanged.
 */
package com.alvafen.app.device

import android.app.AlertDialog
import android.view.View
import com.alvafen.domain.User
import com.alvafen.persistence.UserManager

class BlePowerClickListener(private val settingsFragment: SettingsFragment) : View.OnClickListener {

    override fun onClick(clickedView: View) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this.settingsFragment.activity)
        builder
            .setCancelable(true)
            .setTitle("Set BLE scan power")
            .setPositiveButton(
                "LOW_POWER"
            ) { dialog, _ ->
                User.getInstance().credentials.connectionPower = 0
                this.settingsFragment.blePowerCellView.setValue(
                    this.settingsFragment.getConnectionPowerDescription(0)
                )
                // Saves the user after the credentials change, so the saved copy carries the new
                // level.
                UserManager.saveCurrentUser()
                dialog.dismiss()
            }
            .setNegativeButton("BALANCED") { dialog, _ ->
                User.getInstance().credentials.connectionPower = 1
                this.settingsFragment.blePowerCellView.setValue(
                    this.settingsFragment.getConnectionPowerDescription(1)
                )
                UserManager.saveCurrentUser()
                dialog.dismiss()
            }
            .setNeutralButton(
                "LOW_LATENCY (High Power)"
            ) { dialog, _ ->
                User.getInstance().credentials.connectionPower = 2
                this.settingsFragment.blePowerCellView.setValue(
                    this.settingsFragment.getConnectionPowerDescription(2)
                )
                UserManager.saveCurrentUser()
                // Cancel also dismisses the dialog, and no cancel listener is set, so this closes
                // it like the other two buttons.
                dialog.cancel()
            }
        val alert11: AlertDialog = builder.create()
        alert11.show()
    }
}
