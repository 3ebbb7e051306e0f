package com.alvafen.domain

/**
 * Whether a local notification is still pending ([CREATED]) or was dealt with; [status] is the
 * server's text, also the one stored in the database.
 */
enum class AviOnLocalNotificationStatus(val status: String) {
    CREATED("created"),
    RESOLVED("resolved");

    companion object {
        /**
         * Case is ignored; unknown texts give CREATED.
         */
        @JvmStatic
        fun fromStatus(status: String?): AviOnLocalNotificationStatus =
                values().firstOrNull { it.status.equals(status, ignoreCase = true) } ?: CREATED
    }
}
