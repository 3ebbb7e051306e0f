package com.alvafen.domain

/**
 * Keys of the action map of a local notification.
 */
enum class AviOnLocalNotificationAction(val action: String) {
    TYPE("type")
}
