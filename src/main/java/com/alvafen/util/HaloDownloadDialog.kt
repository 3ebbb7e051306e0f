/*
 * JvmName lets Java callers reach this Activity extension as
 * HaloDownloadDialog.showHaloDownloadDialog(activity, packageName, name).
 */
@file:JvmName("HaloDownloadDialog")

package com.alvafen.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.alvafen.R

/**
 * Offers to install the companion app (named [name]) from the store when it is missing.
 */
fun Activity.showHaloDownloadDialog(packageName: String, name: String) {
    CustomDialogBuilder(this)
        .setTitle(name)
        .setMessage(getString(R.string.halo_download_message, name))
        .setPositiveButton(getString(R.string.halo_download_action)) { dialog, _ ->
            dialog.dismiss()
            // The market: link is tried first; when no app can handle it, the web store page opens
            // instead, and if that also has no handler the exception propagates.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            }
        }
        .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
        .create()
        .show()
}
