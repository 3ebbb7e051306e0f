package com.alvafen.app.group

import com.alvafen.app.common.viewmodel.ViewModelContext

/**
 * The members screen, as MembersFragmentViewModel sees it.
 */
interface MembersView : ViewModelContext {

    /**
     * The members were written to the devices and the server (or the attempt ended).
     */
    fun membersUpdateComplete()
}
