/*
 * Asks whether to force safe mode and writes true for "Force" or false for "Do not Force" into the
 * current user's credentials. Both choices refresh safeModeCellView through getSafeModeDescription
 * and save the user before dismissing. Cancelling the dialog leaves the stored flag as it was.
 */
package com.alvafen.app.device

import android.app.AlertDialog
import android.view.View
import com.alvafen.domain.User
import com.alvafen.persistence.UserManager

class SafeModeClickListener(private val settingsFragment: SettingsFragment) : View.OnClickListener {

    override fun onClick(clickedView: View) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this.settingsFragment.activity)
        builder
            .setCancelable(true)
            .setTitle("Force safe mode?")
            .setPositiveButton(
                "Force"
            ) { dialog, _ ->
                User.getInstance().credentials.setSafeModeEnabled(true)
                this.settingsFragment.safeModeCellView.setValue(
                    this.settingsFragment.getSafeModeDescription(true)
                )
                // This must follow setSafeModeEnabled, otherwise the saved user would keep the
                // previous flag.
                UserManager.saveCurrentUser()
                dialog.dismiss()
            }
            .setNegativeButton("Do not Force") { dialog, _ ->
                User.getInstance().credentials.setSafeModeEnabled(false)
                this.settingsFragment.safeModeCellView.setValue(
                    this.settingsFragment.getSafeModeDescription(false)
                )
                UserManager.saveCurrentUser()
                dialog.dismiss()
            }
        val alert11: AlertDialog = builder.create()
        alert11.show()
    }
}
