package com.alvafen.app.device.list

import com.alvafen.domain.Controller
import com.google.common.collect.Lists

/**
 * Custom adapter that allows to hold a list of selected items to be returned when required
 * Hold the item for which configuration will be applied to the rest of the items selected
 * inside the adapter.
 *
 * @param controllers list of items to be adapted
 * @param controllerItem light or relay which is going to replicate other items
 */
internal class CloneConfigurationListAdapter(controllers: List<Controller>, var controllerItem: Controller) :
        AviOnListAdapter<CloneControllerListAdapterItem, Controller>(controllers) {
    /**
     * Controllers currently checked in the list, in the order they were checked. Adding does not
     * guard against duplicates.
     */
    var controllersSelection: MutableList<Controller> = Lists.newArrayList()

    /**
     * This is the same list as controllersSelection, exposed as read-only.
     */
    val selectedControllers: List<Controller>
        get() = controllersSelection

    fun addControllerToSelection(mController: Controller) {
        controllersSelection.add(mController)
    }

    fun removeControllerToSelection(mController: Controller) {
        // Only the first matching entry is removed.
        controllersSelection.remove(mController)
    }

    override fun createAdapterItem(controller: Controller): CloneControllerListAdapterItem {
        return CloneControllerListAdapterItem(controller, this)
    }
}
