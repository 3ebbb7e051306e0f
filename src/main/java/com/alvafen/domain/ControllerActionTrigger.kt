package com.alvafen.domain

/**
 * The user action on a controller that triggers a controlled action.
 */
enum class ControllerActionTrigger {
    TAP
}
