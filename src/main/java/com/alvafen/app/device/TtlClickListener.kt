/*
 * Prompts for a new TTL in a numeric field capped at three digits, prefilled and hinted with the
 * session's current TTL. When the dialog reports a button, the entry is parsed and checked. Only a
 * changed value is stored in the session, shown in ttlValueCellView, sent to
 * changesService.updateTTL and logged. After that the BLE service is paused and resumed, unless
 * its bridge logic is NODE or SAFE, in which case a toast is shown instead.
 */
package com.alvafen.app.device

import android.content.DialogInterface
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.alvafen.R
import com.alvafen.app.ble.Bridge.BLEBridge
import com.alvafen.app.common.PromptDialog
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.util.AviOnEditText
import com.alvafen.utilities.misc.KeyboardUtils

class TtlClickListener(private val settingsFragment: SettingsFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        // Holds the current TTL until a button is reported, then the chosen text.
        var actual = settingsFragment.session.ttl.toString()
        val inputEditText = settingsFragment.context?.let {
            AviOnEditText(it).apply {
                this.hint = actual
            }
        }
        inputEditText?.setText(actual, TextView.BufferType.EDITABLE)
        inputEditText?.inputType = InputType.TYPE_CLASS_NUMBER
        inputEditText?.filters = arrayOf(InputFilter.LengthFilter(3))
        val form = PromptDialog()
        form.isCancelable = true
        form.configureOkCustomViewWithMessage(
            settingsFragment.getString(R.string.ttl_value_title),
            settingsFragment.getString(R.string.ttl_value_msg),
            inputEditText,
            DialogInterface.OnClickListener { _, which ->
                actual = if (DialogInterface.BUTTON_POSITIVE == which) {
                    // An emptied field falls back to the hint, which is the old TTL, so clearing
                    // the box and pressing OK changes nothing. Any other button also takes the
                    // hint.
                    if ("" != inputEditText?.text.toString()) {
                        inputEditText?.text
                    } else {
                        inputEditText?.hint
                    }.toString()
                } else {
                    inputEditText?.hint.toString()
                }

                KeyboardUtils.dismissKeyboard(settingsFragment.context, inputEditText)

                // Values outside 1..127 or not numeric keep the current TTL
                val update: Int = try {
                    val value = actual.toInt()
                    // For example, "200" or "0" keeps the session TTL and "64" becomes 64. A null
                    // field yields the text "null", which fails to parse.
                    if (1 > value || 127 < value) {
                        settingsFragment.session.ttl
                    } else {
                        actual.toInt()
                    }
                } catch (e: NumberFormatException) {
                    settingsFragment.session.ttl
                }
                // Skipping equal values avoids sending the same TTL again and pausing the BLE
                // service when nothing changed.
                if (settingsFragment.session.ttl != update) {
                    settingsFragment.session.ttl = update
                    settingsFragment.ttlValueCellView.setValue(settingsFragment.session.ttl.toString())

                    settingsFragment.aviOnApplication.changesService.updateTTL(settingsFragment.session.ttl)

                    AviOnLogger.i(SettingsFragment.TAG, "session.ttl new value: $update")

                    if (BLEBridge.LogicType.NODE != settingsFragment.aviOnApplication.bleService.currentBLEBridgeLogic &&
                        BLEBridge.LogicType.SAFE != settingsFragment.aviOnApplication.bleService.currentBLEBridgeLogic) {
                        settingsFragment.aviOnApplication.bleService.pauseAndResume()
                    } else {
                        Toast.makeText(settingsFragment.activity, "New TTL applied!", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        )

        // Throws if the fragment has no fragment manager, so this needs the fragment to be
        // attached.
        form.show(settingsFragment.fragmentManager!!, SettingsFragment.TAG)
        KeyboardUtils.showKeyboard(settingsFragment.context, inputEditText)
    }
}
