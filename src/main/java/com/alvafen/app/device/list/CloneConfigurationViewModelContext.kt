package com.alvafen.app.device.list

import com.alvafen.app.common.viewmodel.ViewModelContext

/**
 * What CloneConfigurationViewModel reports to its screen while copying a configuration.
 */
interface CloneConfigurationViewModelContext : ViewModelContext {

    fun onCloneConfigurationStarted()

    fun onCloneConfigurationCompleted()
}
