/*
 * Builds the dialog without showing it, so the caller must call show on the result; its single OK
 * button only dismisses it.
 */
package com.alvafen.app.common;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.alvafen.R;

/**
 * Tells the user that the device was removed from the account.
 */
public final class UnClaimDeviceDialog {

    /**
     * No instances are made; only the static build method is used.
     */
    private UnClaimDeviceDialog() {
    }

    public static AlertDialog build(Context context) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.unclaimed_device_title)
                .setMessage(R.string.unclaimed_device_message)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                .create();
    }
}
