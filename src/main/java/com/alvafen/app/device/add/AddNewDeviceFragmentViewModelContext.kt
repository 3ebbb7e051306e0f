package com.alvafen.app.device.add

import com.alvafen.app.common.viewmodel.ViewModelContext

/**
 * What the add-new-device view model reports to its screen while scanning and claiming.
 */
interface AddNewDeviceFragmentViewModelContext : ViewModelContext {

    fun onClaimStart(itemsToClaim: Set<ItemToClaim<*>>)

    fun onClaimFinish(itemsToClaim: Set<ItemToClaim<*>>)

    /**
     * The claim moved on to the item with this (1-based) number.
     */
    fun onClaimUpdate(currentItem: Int)

    fun onScanFinishWithoutItems()
}
