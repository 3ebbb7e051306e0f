package com.alvafen.domain

/**
 * How serious a local notification is; [level] is the server's text.
 */
enum class AviOnLocalNotificationLevel(val level: String) {
    WARNING("warning"),
    CRITICAL("critical");

    companion object {
        /**
         * Case is ignored; unknown texts give WARNING.
         */
        @JvmStatic
        fun fromLevel(level: String?): AviOnLocalNotificationLevel =
                values().firstOrNull { it.level.equals(level, ignoreCase = true) } ?: WARNING
    }
}
