/*
 * Saves a behavior on a background thread by sending it to the BLE service as a schedule for one
 * controller. On success, the behavior is put into the controller held by the session's current
 * location, the session is saved and the view is told. On failure, only the view is told.
 * initialize must have been called before the callback fires, since view is lateinit.
 */
package com.alvafen.app.device.details

import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.common.ViewModel
import com.alvafen.domain.Behavior
import com.alvafen.domain.Controller
import com.alvafen.domain.Item
import com.alvafen.domain.ItemLocator
import com.google.common.collect.Maps
import com.google.common.collect.Lists
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.EBean

@EBean
open class BehaviorViewModel : ViewModel() {

    lateinit var view: BehaviorViewModelContext

    fun initialize(viewModelContext: BehaviorViewModelContext) {
        view = viewModelContext
    }

    @Background
    open fun saveBehavior(behavior: Behavior, controllerLocator: ItemLocator) {

        // Maps the behavior to the single controller found in the dirty copy of the session's
        // locations.
        val hashMultimap = Maps.newHashMap<Behavior, Collection<Item>>()
        hashMultimap.put(behavior, Lists.newArrayList(session.dirtyLocationsCopy.findItem(controllerLocator)))

        application.getBLEService().associateSchedule(hashMultimap,
                object : MessageResponseCallback<AcknowledgeMessageResponse> {
                    override fun onMessageEnd(messageResponseType: AcknowledgeMessageResponse?, code: MessageResponseCode) {
                        if (code.isSuccess) {
                            // The callback updates the current location, not the dirty copy that
                            // was used to build the request.
                            val controller = (session.currentLocation.findItem(controllerLocator) as Controller)
                            // If add reports the behavior as already present, it is removed and
                            // added again, so the stored element becomes the passed-in instance.
                            if (!controller.behaviors.add(behavior)) {
                                (session.currentLocation.findItem(controllerLocator) as Controller).behaviors.remove(behavior)
                                (session.currentLocation.findItem(controllerLocator) as Controller).behaviors.add(behavior)
                            }

                            // The session is persisted only after the collection reflects the
                            // acknowledged schedule.
                            session.save()

                            view.onBehaviorSavedSuccess()
                        }
                        else {
                            view.onBehaviorSavedError()
                        }
                    }
                }, false, 0L, false, null)
    }
}
