/*
 * Adapts a Kotlin lambda to DialogInterface.OnClickListener, forwarding the dialog and the clicked
 * button index.
 */
package com.alvafen.app.settings.activity

import android.content.DialogInterface

internal class DialogClickListener(private val function: (DialogInterface, Int) -> Unit) :
    DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) = function(dialog, which)
}
