package com.alvafen.domain

/**
 * The kind of item a local notification targets; [type] is the server's text.
 */
enum class AviOnLocalNotificationTargetItemType(val type: String) {
    DEVICE("device"),
    CONTROLLER("controller"),
    RAB("rab"),
    GROUP("group"),
    SCENE("scene"),
    ITEM("item");

    companion object {
        /**
         * Case is ignored; unknown texts give ITEM.
         */
        @JvmStatic
        fun fromTargetType(type: String?): AviOnLocalNotificationTargetItemType =
                values().firstOrNull { it.type.equals(type, ignoreCase = true) } ?: ITEM
    }
}
