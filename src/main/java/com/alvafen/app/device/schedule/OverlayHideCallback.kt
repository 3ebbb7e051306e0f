package com.alvafen.app.device.schedule

import com.alvafen.app.common.OverlayDialogHelper

/**
 * Hides the repair overlay; nothing follows once it is gone.
 */
class OverlayHideCallback : OverlayDialogHelper.DialogCallback() {
    override fun onFinish() {
    }
}
