/*
 * Five combined ALS and MS behavior modes, each carrying its display text.
 */
package com.alvafen.domain

enum class CombinedALSMSMode(override val mode: String) : BehaviorMode {
    ALS_OFF_MS_OFF("ALS OFF / MS OFF"),
    ALS_CLOSED_LOOP_MS_OCCUPANCY_MODE("ALS Closed Loop / MS Occupancy Mode"),
    ALS_CLOSED_LOOP_MS_VACANCY_MODE("ALS Closed Loop / MS Vacancy Mode"),
    ALS_OPEN_LOOP_MS_OCCUPANCY_MODE("ALS Open Loop / MS Occupancy Mode"),
    ALS_OPEN_LOOP_MS_VACANCY_MODE("ALS Open Loop / MS Vacancy Mode");

    companion object {
        /**
         * Code is the ordinal, so 1 gives ALS_CLOSED_LOOP_MS_OCCUPANCY_MODE; values outside 0..4
         * throw.
         */
        fun fromCode(code: Int) = CombinedALSMSMode.values()[code]
        /**
         * Unmatched text falls back to ALS_OFF_MS_OFF.
         */
        fun fromMode(mode: String) = CombinedALSMSMode.values().firstOrNull { it.mode == mode } ?: ALS_OFF_MS_OFF
    }
}
