package com.alvafen.domain

/**
 * What a local notification is about; [codeValue] is the code the server uses.
 */
enum class AviOnLocalNotificationCode(val codeValue: Int) {
    NONE(0),
    FIRMWARE_UPDATE(1),
    CONTROLLER_NOT_ASSOCIATED(2),
    GROUP_ERROR(3),
    ITEM_NOT_IN_ACCOUNT(4),
    ITEM_NOT_IN_CLOUD(5),
    SCHEDULE_ERROR(6),
    SCHEDULE_NOT_APPLIED(7),
    WIFI_UNCONFIGURED(8);

    companion object {
        /**
         * Unknown codes give NONE.
         */
        @JvmStatic
        fun fromCode(code: Int): AviOnLocalNotificationCode = values().firstOrNull { it.codeValue == code } ?: NONE
    }
}
