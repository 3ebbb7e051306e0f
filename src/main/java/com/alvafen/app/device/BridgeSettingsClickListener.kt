/*
 * Copies the bridge settings dialog's timeout field and picker value into the current user's
 * credentials, whichever button triggered it, then marks them updated and saves the user.
 */
package com.alvafen.app.device

import android.content.DialogInterface
import android.widget.EditText
import android.widget.NumberPicker

import com.alvafen.domain.User
import com.alvafen.persistence.UserManager

import com.google.common.primitives.Ints

internal class BridgeSettingsClickListener(private val connectionTimeout: EditText, private val bridgeLogicPicker: NumberPicker) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // tryParse yields null for empty or non-numeric text, so a bad entry keeps the old timeout
        // while the picker value is still saved.
        val connectionTimeoutInt = Ints.tryParse(connectionTimeout.text.toString())
        if (connectionTimeoutInt != null) {
            User.getInstance().credentials.connectionTimeout = connectionTimeoutInt
        }
        User.getInstance().credentials.bridgeLogic = bridgeLogicPicker.value
        User.getInstance().credentials.isBridgeSettingsUpdated = true
        UserManager.saveCurrentUser()
    }
}
