/*
 * Receives the outcome of BehaviorViewModel.saveBehavior, either success or error.
 */
package com.alvafen.app.device.details

import com.alvafen.app.common.viewmodel.ViewModelContext

interface BehaviorViewModelContext : ViewModelContext {

    fun onBehaviorSavedSuccess()

    fun onBehaviorSavedError()
}
