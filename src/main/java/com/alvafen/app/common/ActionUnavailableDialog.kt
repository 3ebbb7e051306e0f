/*
 * Shows a modal alert telling the user they lack permission for an action, with a single OK button
 * that dismisses it.
 */
package com.alvafen.app.common

import android.app.AlertDialog
import android.content.Context
import androidx.core.content.ContextCompat
import com.alvafen.R

class ActionUnavailableDialog
{
	companion object
	{
		fun show(context: Context)
		{
			val builder = AlertDialog.Builder(context).setTitle(R.string.safe_mode_action_unavailable_title).setMessage(R.string.you_do_not_have_permissions).setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
			val dialog = builder.create()
			// Tinting waits for the show listener because the positive button exists only once the
			// dialog is shown.
			dialog.setOnShowListener {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
			}
			dialog.show()
		}
	}
}
