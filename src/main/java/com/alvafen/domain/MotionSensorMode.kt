package com.alvafen.domain

/**
 * Motion sensor mode of a controller. The code sent to and read from the controller is the
 * ordinal.
 */
enum class MotionSensorMode(override val mode: String) : BehaviorMode {
    OCCUPANCY("MS Occupancy Mode"),
    VACANCY("MS Vacancy Mode"),
    DISABLED_ON("MS Disabled (On)"),
    NOT_SET("Not set");

    companion object {
        /**
         * Codes outside the known ones give NOT_SET.
         */
        @JvmStatic
        fun fromCode(code: Int): MotionSensorMode = values().firstOrNull { it.ordinal == code } ?: NOT_SET
    }
}
