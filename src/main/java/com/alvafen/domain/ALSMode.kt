package com.alvafen.domain

/**
 * Ambient light sensor mode of a controller. The code sent to and read from the controller is the
 * ordinal.
 */
enum class ALSMode(override val mode: String) : BehaviorMode {
    OFF("ALS Off"),
    OPEN_LOOP("ALS Open Loop"),
    CLOSED_LOOP("ALS Closed Loop"),
    NOT_SET("Not set");

    companion object {
        /**
         * Codes outside the known ones give NOT_SET.
         */
        @JvmStatic
        fun fromCode(code: Int): ALSMode = values().firstOrNull { it.ordinal == code } ?: NOT_SET
    }
}
