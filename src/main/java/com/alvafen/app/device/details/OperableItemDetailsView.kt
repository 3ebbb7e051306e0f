package com.alvafen.app.device.details

import com.alvafen.app.common.viewmodel.ViewModelContext

/**
 * The view of an operable item's details screen, driven by OldOperableItemDetailsViewModel: it is
 * told when the item's state, colour or membership changes.
 */
interface OperableItemDetailsView : ViewModelContext {
    fun groupMembersRemoved()
    fun sceneRemoved()
    fun loadViewComponents()
    fun refreshInfo()
    fun refreshColorInfo()
    fun refreshCandlelightInfo()
}
