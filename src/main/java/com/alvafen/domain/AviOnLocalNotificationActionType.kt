package com.alvafen.domain

/**
 * What the action of a local notification does; [type] is the value stored under
 * [AviOnLocalNotificationAction.TYPE] in the notification's action map.
 */
enum class AviOnLocalNotificationActionType(val type: String) {
    GROUP_REPAIR("group_repair"),
    RECOVER_MESH_DEVICE("recover_mesh_device"),
    SCHEDULE_REPAIR("schedule_repair");

    companion object {
        @JvmStatic
        fun fromType(type: String?): AviOnLocalNotificationActionType? = values().firstOrNull { it.type == type }
    }
}
