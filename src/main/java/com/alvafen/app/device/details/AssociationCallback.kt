/*
 * Receives results of associating or disassociating a controller identified by its Avion id, plus
 * per-slot association errors.
 */
package com.alvafen.app.device.details

import com.alvafen.domain.ItemLocator

interface AssociationCallback {
    fun onAssociateCompletedCallback(controllerAvionId: Int)
    fun onDisassociateCompletedCallback(controllerAvionId: Int, newOrPreviousControllerLocator: ItemLocator?, positionInList: Int)
    fun onAssociationErrorForSlot(controllerAvionId : Int)
}
