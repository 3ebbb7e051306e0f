package com.alvafen.domain

/**
 * The days a behavior applies to, with the label shown for them.
 */
enum class Week(val description: String) {
    EVERY_DAY("Every day"),
    WEEKDAYS("Weekdays"),
    WEEKEND("Weekend"),
    MONDAY("Monday"),
    TUESDAY("Tuesday"),
    WEDNESDAY("Wednesday"),
    THURSDAY("Thursday"),
    FRIDAY("Friday"),
    SATURDAY("Saturday"),
    SUNDAY("Sunday");

    companion object {
        /**
         * Unknown labels give EVERY_DAY.
         */
        @JvmStatic
        fun fromDescription(description: String?): Week = values().firstOrNull { it.description == description } ?: EVERY_DAY
    }
}
