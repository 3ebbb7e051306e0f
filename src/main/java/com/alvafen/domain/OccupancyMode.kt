package com.alvafen.domain

/**
 * What a motion sensor controller does on occupancy; [code] is the value the controller stores.
 */
enum class OccupancyMode(val code: Int) {
    FULL_DIM_RANGE_FIX_DIM(0),
    TD2_ENDLESS(1),
    EMERGENCY_NIGHT(2),
    LAST_DIMMING_ON(3),
    DAY_TO_NIGHT_NIGHT_TO_DAY(4),
    NIGHT_TO_DAY(5),
    DAY_TO_NIGHT(6),
    NOT_SET(-1);

    companion object {
        /**
         * Codes outside the known ones give NOT_SET.
         */
        @JvmStatic
        fun fromCode(code: Int): OccupancyMode = values().firstOrNull { it.code == code } ?: NOT_SET
    }
}
