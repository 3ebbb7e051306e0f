/*
 * Shows an alert to choose between two connection modes: "Alternative Bluetooth" turns node mode
 * on and "Local Bluetooth" turns it off in the current user's credentials. Each choice updates the
 * fragment's nodeModeCellView from getNodeModeDescription, then saves the user and closes the
 * dialog. A back press or outside touch changes nothing.
 */
package com.alvafen.app.device

import android.app.AlertDialog
import android.view.View
import com.alvafen.domain.User
import com.alvafen.persistence.UserManager

class NodeModeClickListener(private val settingsFragment: SettingsFragment) : View.OnClickListener {

    override fun onClick(clickedView: View) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this.settingsFragment.activity)
        builder
            .setCancelable(true)
            .setTitle("Set connection mode")
            .setPositiveButton(
                "Alternative Bluetooth"
            ) { dialog, _ ->
                User.getInstance().credentials.setNodeModeEnabled(true)
                this.settingsFragment.nodeModeCellView.setValue(
                    this.settingsFragment.getNodeModeDescription(true)
                )
                // Saving comes after the flag is set, so the persisted user holds the chosen mode.
                UserManager.saveCurrentUser()
                dialog.dismiss()
            }
            .setNegativeButton("Local Bluetooth") { dialog, _ ->
                User.getInstance().credentials.setNodeModeEnabled(false)
                this.settingsFragment.nodeModeCellView.setValue(
                    this.settingsFragment.getNodeModeDescription(false)
                )
                UserManager.saveCurrentUser()
                dialog.dismiss()
            }
        val alert11: AlertDialog = builder.create()
        alert11.show()
    }
}
