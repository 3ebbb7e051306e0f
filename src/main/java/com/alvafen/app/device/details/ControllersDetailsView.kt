/*
 * Declares view callbacks that mark the start and end of a configuration read.
 */
package com.alvafen.app.device.details

import com.alvafen.app.common.viewmodel.ViewModelContext

interface ControllersDetailsView : ViewModelContext {
    fun onConfigurationReadStarted()
    fun onConfigurationReadFinished()
}
