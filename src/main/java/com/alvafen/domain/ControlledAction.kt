/*
 * Binds one controller trigger to a target, holding a primary and a secondary action. Each action
 * is a list whose first entry is a ControllerAssociationAction code and whose remaining entries
 * are values.
 */
package com.alvafen.domain

import com.alvafen.app.ble.gateway.csr.command.ControllerAssociationAction
import com.google.gson.annotations.Expose

data class ControlledAction(
    @Expose
    var target: Long = 0,
    @Expose
    var index: Int = -1,
    @Expose
    var trigger: ControllerActionTrigger = ControllerActionTrigger.TAP,
    @Expose
    var primaryAction: List<Int> = listOf(ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_NONE.ordinal, 0),
    @Expose
    var secondaryAction: List<Int> = listOf(ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_NONE.ordinal, 0)
) {

    constructor(target: Long) : this() {
        this.target = target
    }

    constructor(index: Int, target: Long) : this() {
        this.index = index
        this.target = target
    }

    val primaryActionType
        get() = ControllerAssociationAction.fromCode(primaryAction[0])
    /**
     * Returns the second entry, or 0 when the list holds only the code.
     */
    val primaryActionValue
        get() = with(primaryAction) {
            if (size > 1) primaryAction[1] else 0
        }

    val secondaryActionType
        get() = ControllerAssociationAction.fromCode(secondaryAction[0])

    /**
     * Returns every entry after the code, so a one-entry list gives an empty list.
     */
    val secondaryActionValues
        get() = secondaryAction.subList(1, secondaryAction.size)

    /**
     * Equality and hash use only index and trigger, so target and actions are ignored when
     * matching in sets or lists.
     */
    override fun equals(other: Any?): Boolean {
        val o = other as? ControlledAction ?: return false
        return this.index == o.index && this.trigger == o.trigger
    }

    override fun hashCode(): Int {
        return index + trigger.ordinal
    }
}
