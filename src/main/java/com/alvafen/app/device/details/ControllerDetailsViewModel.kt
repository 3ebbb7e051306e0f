/*
 * Specializes the base details view model for a Controller, with a configuration fetch that sends
 * no request.
 */
package com.alvafen.app.device.details

import com.alvafen.app.ble.response.ConfigurationMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.domain.Controller
import org.androidannotations.annotations.EBean

@EBean
open class ControllerDetailsViewModel : BaseControllerDetailsViewModel<Controller>() {
    companion object {
        private val TAG = ControllerDetailsViewModel::class.java.simpleName //$NON-NLS-1$
    }

    /**
     * Ends the read at once through the view, and the callback is never invoked.
     */
    override fun fetchConfiguration(callback: MessageResponseCallback<ConfigurationMessageResponse>) {
        view.onConfigurationReadFinished()
    }
}
