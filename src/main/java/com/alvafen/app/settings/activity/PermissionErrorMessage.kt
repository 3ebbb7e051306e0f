package com.alvafen.app.settings.activity

import android.app.Activity
import android.content.Context
import com.alvafen.R
import com.alvafen.app.PermissionsManager
import com.alvafen.app.common.PromptDialog
import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.RootContext

/**
 * Builds the dialog that tells the user an action needs a permission (role) they do not hold in
 * the current location.
 */
@EBean
open class PermissionErrorMessage {

    @RootContext
    lateinit var context: Context

    fun build(permission: PermissionsManager.Permission, activity: Activity): PromptDialog {
        val dialog = PromptDialog()
        dialog.configure(
            null,
            context.getString(R.string.permission_error_message, permission.name.lowercase()),
            R.string.permission_error_title
        )
        return dialog
    }
}
